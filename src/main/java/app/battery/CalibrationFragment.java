/*
 * Runs a battery "calibration" screen as a fragment that animates a grid of 120 icons one at a
 * time. The icons' statuses come from random numbers, not from battery readings. A first scan
 * starts at a reported level of 100 or from the low-battery dialog, and marks icons that match one
 * of 13 random slots as low or inactive. A repair pass then turns those slots healthy and saves
 * "is_calibrated" and a timestamp. Later clicks run a counter pass that shows every icon healthy.
 * Each animation's end callback starts the next step, and passes that finish report through
 * handleResult.
 */
package app.battery;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.adimov.bateryrepair.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * Listens for taps on the calibrate button. The listener is removed while a pass runs, and the
 * repair and counter passes set it back when they end, so a second tap can't start overlapping
 * animation chains.
 */
public class CalibrationFragment extends Fragment implements View.OnClickListener {

    public AdView adView;
    /**
     * Holds the 120 grid icons in order, so list position n shows the icon with id i(n+1). Every
     * pass indexes into this list, and the progress text divides by its size.
     */
    public final ArrayList<ImageView> batteryIcons = new ArrayList<>();
    /**
     * Position of the first scan in batteryIcons. onClick resets it to 0, and
     * CalibrateAnimationListener advances it by one for each finished animation.
     */
    public int i = 0;
    /**
     * Position of the counter pass in batteryIcons. It is reset to 0 only when that pass completes
     * outside fix mode.
     */
    public int counter = 0;
    public TextView calibrateButton;
    // Cell indices that show up as faulty during the first scan
    public int criticalSlot1 = 0;
    public int criticalSlot2 = 0;
    public int criticalSlot3 = 0;
    public int criticalSlot4 = 0;
    public int criticalSlot5 = 0;
    public int criticalSlot6 = 0;
    public int criticalSlot7 = 0;
    public int criticalSlot8 = 0;
    public int criticalSlot9 = 0;
    public int criticalSlot10 = 0;
    public int criticalSlot11 = 0;
    public int criticalSlot12 = 0;
    public int criticalSlot13 = 0;
    /**
     * Set true when the repair pass finishes. While it is true, the first scan draws every icon
     * healthy and the counter pass stops at its end without a result. resetIcons sets it back to
     * false.
     */
    public boolean fixModeEnabled = false;
    /**
     * Mirrors the "is_calibrated" preference. onClick and resetIcons reread the preference before
     * use, so this in-memory value alone never picks the click branch.
     */
    public boolean calibrated = false;
    /**
     * Set when the first scan passes its last icon, which stops CalibrateAnimationListener from
     * chaining another animation.
     */
    public boolean completed;
    public SharedPreferences prefs;
    public LinearLayout counterLayout;
    public LinearLayout firstLayout;
    /**
     * Set once the repair pass has covered all 13 slots, which stops FixAnimationListener from
     * starting another fix animation.
     */
    public boolean fixNoError;
    /**
     * Raw EXTRA_LEVEL from the last battery broadcast, 0 until one arrives. onClick starts the
     * scan directly only when this equals 100.
     */
    public int batteryLevel = 0;
    /**
     * Name of the last outcome passed to handleResult. In this code it is one of "Fix", "NoFix",
     * "NoError" or "NoErrorRes".
     */
    public String result = "";
    public String technology = "";
    public TextView technologyView;
    public TextView voltageView;
    public int voltage = 0;
    /**
     * Persisted as "key2". Once a scan has started, the view opens with the counter layout instead
     * of the first layout.
     */
    public boolean startWithCounter = false;
    /**
     * The loaded interstitial, or null if loading failed or hasn't finished yet. When it is
     * present, handleResult shows it in place of the result dialog.
     */
    public InterstitialAd interstitialAd;
    public static final int firstIndex = 0;
    /**
     * Created with the fragment, so the same instance that onCreate registers can be unregistered
     * in onDestroy.
     */
    public final BatteryReceiver batteryReceiver = new BatteryReceiver();

    // Random cell index in the range 1..118
    public static int random() {
        // Because of the +1, the values 0 and 119 are never drawn, so the first and last icons
        // can't be marked faulty. The thirteen draws are independent and may repeat a value.
        return new Random().nextInt(118) + 1;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the Mobile Ads SDK before the interstitial request and before the banner load in
        // onCreateView.
        MobileAds.initialize(requireContext(), new AdsInitListener());
        loadInterstitial();
        try {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
            // soon after registering, and batteryLevel doesn't wait for the next change. The
            // receiver is registered on the activity, not the fragment.
            requireActivity().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        }
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_layout, container, false);
        calibrateButton = rootView.findViewById(R.id.buttonCalibrate);
        calibrateButton.setOnClickListener(this);
        technologyView = rootView.findViewById(R.id.technology);
        voltageView = rootView.findViewById(R.id.voltage);
        counterLayout = rootView.findViewById(R.id.counter_layout);
        firstLayout = rootView.findViewById(R.id.first_layout);
        ImageView i14 = rootView.findViewById(R.id.i14);
        ImageView i15 = rootView.findViewById(R.id.i15);
        ImageView i16 = rootView.findViewById(R.id.i16);
        ImageView i17 = rootView.findViewById(R.id.i17);
        ImageView i18 = rootView.findViewById(R.id.i18);
        ImageView i19 = rootView.findViewById(R.id.i19);
        ImageView i20 = rootView.findViewById(R.id.i20);
        ImageView i21 = rootView.findViewById(R.id.i21);
        ImageView i22 = rootView.findViewById(R.id.i22);
        ImageView i23 = rootView.findViewById(R.id.i23);
        ImageView i24 = rootView.findViewById(R.id.i24);
        ImageView i25 = rootView.findViewById(R.id.i25);
        ImageView i26 = rootView.findViewById(R.id.i26);
        ImageView i27 = rootView.findViewById(R.id.i27);
        ImageView i28 = rootView.findViewById(R.id.i28);
        ImageView i29 = rootView.findViewById(R.id.i29);
        ImageView i30 = rootView.findViewById(R.id.i30);
        ImageView i31 = rootView.findViewById(R.id.i31);
        ImageView i32 = rootView.findViewById(R.id.i32);
        ImageView i33 = rootView.findViewById(R.id.i33);
        ImageView i34 = rootView.findViewById(R.id.i34);
        ImageView i35 = rootView.findViewById(R.id.i35);
        ImageView i36 = rootView.findViewById(R.id.i36);
        ImageView i37 = rootView.findViewById(R.id.i37);
        ImageView i38 = rootView.findViewById(R.id.i38);
        ImageView i39 = rootView.findViewById(R.id.i39);
        ImageView i40 = rootView.findViewById(R.id.i40);
        ImageView i41 = rootView.findViewById(R.id.i41);
        ImageView i42 = rootView.findViewById(R.id.i42);
        ImageView i43 = rootView.findViewById(R.id.i43);
        ImageView i44 = rootView.findViewById(R.id.i44);
        ImageView i45 = rootView.findViewById(R.id.i45);
        ImageView i46 = rootView.findViewById(R.id.i46);
        ImageView i47 = rootView.findViewById(R.id.i47);
        ImageView i48 = rootView.findViewById(R.id.i48);
        ImageView i49 = rootView.findViewById(R.id.i49);
        ImageView i50 = rootView.findViewById(R.id.i50);
        ImageView i51 = rootView.findViewById(R.id.i51);
        ImageView i52 = rootView.findViewById(R.id.i52);
        ImageView i53 = rootView.findViewById(R.id.i53);
        ImageView i54 = rootView.findViewById(R.id.i54);
        ImageView i55 = rootView.findViewById(R.id.i55);
        ImageView i56 = rootView.findViewById(R.id.i56);
        ImageView i57 = rootView.findViewById(R.id.i57);
        ImageView i58 = rootView.findViewById(R.id.i58);
        ImageView i59 = rootView.findViewById(R.id.i59);
        ImageView i60 = rootView.findViewById(R.id.i60);
        ImageView i61 = rootView.findViewById(R.id.i61);
        ImageView i62 = rootView.findViewById(R.id.i62);
        ImageView i63 = rootView.findViewById(R.id.i63);
        ImageView i64 = rootView.findViewById(R.id.i64);
        ImageView i65 = rootView.findViewById(R.id.i65);
        ImageView i66 = rootView.findViewById(R.id.i66);
        ImageView i67 = rootView.findViewById(R.id.i67);
        ImageView i68 = rootView.findViewById(R.id.i68);
        ImageView i69 = rootView.findViewById(R.id.i69);
        ImageView i70 = rootView.findViewById(R.id.i70);
        ImageView i71 = rootView.findViewById(R.id.i71);
        ImageView i72 = rootView.findViewById(R.id.i72);
        ImageView i73 = rootView.findViewById(R.id.i73);
        ImageView i74 = rootView.findViewById(R.id.i74);
        ImageView i75 = rootView.findViewById(R.id.i75);
        ImageView i76 = rootView.findViewById(R.id.i76);
        ImageView i77 = rootView.findViewById(R.id.i77);
        ImageView i78 = rootView.findViewById(R.id.i78);
        ImageView i79 = rootView.findViewById(R.id.i79);
        ImageView i80 = rootView.findViewById(R.id.i80);
        ImageView i81 = rootView.findViewById(R.id.i81);
        ImageView i82 = rootView.findViewById(R.id.i82);
        ImageView i83 = rootView.findViewById(R.id.i83);
        ImageView i84 = rootView.findViewById(R.id.i84);
        ImageView i85 = rootView.findViewById(R.id.i85);
        ImageView i86 = rootView.findViewById(R.id.i86);
        ImageView i87 = rootView.findViewById(R.id.i87);
        ImageView i88 = rootView.findViewById(R.id.i88);
        ImageView i89 = rootView.findViewById(R.id.i89);
        ImageView i90 = rootView.findViewById(R.id.i90);
        ImageView i91 = rootView.findViewById(R.id.i91);
        ImageView i92 = rootView.findViewById(R.id.i92);
        ImageView i93 = rootView.findViewById(R.id.i93);
        ImageView i94 = rootView.findViewById(R.id.i94);
        ImageView i95 = rootView.findViewById(R.id.i95);
        ImageView i96 = rootView.findViewById(R.id.i96);
        ImageView i97 = rootView.findViewById(R.id.i97);
        ImageView i98 = rootView.findViewById(R.id.i98);
        ImageView i99 = rootView.findViewById(R.id.i99);
        ImageView i100 = rootView.findViewById(R.id.i100);
        ImageView i101 = rootView.findViewById(R.id.i101);
        ImageView i102 = rootView.findViewById(R.id.i102);
        ImageView i103 = rootView.findViewById(R.id.i103);
        ImageView i104 = rootView.findViewById(R.id.i104);
        ImageView i105 = rootView.findViewById(R.id.i105);
        ImageView i106 = rootView.findViewById(R.id.i106);
        ImageView i107 = rootView.findViewById(R.id.i107);
        ImageView i108 = rootView.findViewById(R.id.i108);
        ImageView i109 = rootView.findViewById(R.id.i109);
        ImageView i110 = rootView.findViewById(R.id.i110);
        ImageView i111 = rootView.findViewById(R.id.i111);
        ImageView i112 = rootView.findViewById(R.id.i112);
        ImageView i113 = rootView.findViewById(R.id.i113);
        ImageView i114 = rootView.findViewById(R.id.i114);
        ImageView i115 = rootView.findViewById(R.id.i115);
        ImageView i116 = rootView.findViewById(R.id.i116);
        ImageView i117 = rootView.findViewById(R.id.i117);
        ImageView i118 = rootView.findViewById(R.id.i118);
        ImageView i119 = rootView.findViewById(R.id.i119);
        ImageView i120 = rootView.findViewById(R.id.i120);
        // Clearing first keeps the list at exactly 120 entries when the view is recreated. Without
        // it, the old view's icons would stay at positions 0..119 and the new ones would land
        // after them.
        batteryIcons.clear();
        batteryIcons.add(rootView.findViewById(R.id.i1));
        batteryIcons.add(rootView.findViewById(R.id.i2));
        batteryIcons.add(rootView.findViewById(R.id.i3));
        batteryIcons.add(rootView.findViewById(R.id.i4));
        batteryIcons.add(rootView.findViewById(R.id.i5));
        batteryIcons.add(rootView.findViewById(R.id.i6));
        batteryIcons.add(rootView.findViewById(R.id.i7));
        batteryIcons.add(rootView.findViewById(R.id.i8));
        batteryIcons.add(rootView.findViewById(R.id.i9));
        batteryIcons.add(rootView.findViewById(R.id.i10));
        batteryIcons.add(rootView.findViewById(R.id.i11));
        batteryIcons.add(rootView.findViewById(R.id.i12));
        // From here icons are added in groups of four, so positions 12 to 119 hold i13 to i120 in
        // order. The separate locals exist only to feed these calls.
        Collections.addAll(batteryIcons, rootView.findViewById(R.id.i13), i14, i15, i16);
        Collections.addAll(batteryIcons, i17, i18, i19, i20);
        Collections.addAll(batteryIcons, i21, i22, i23, i24);
        Collections.addAll(batteryIcons, i25, i26, i27, i28);
        Collections.addAll(batteryIcons, i29, i30, i31, i32);
        Collections.addAll(batteryIcons, i33, i34, i35, i36);
        Collections.addAll(batteryIcons, i37, i38, i39, i40);
        Collections.addAll(batteryIcons, i41, i42, i43, i44);
        Collections.addAll(batteryIcons, i45, i46, i47, i48);
        Collections.addAll(batteryIcons, i49, i50, i51, i52);
        Collections.addAll(batteryIcons, i53, i54, i55, i56);
        Collections.addAll(batteryIcons, i57, i58, i59, i60);
        Collections.addAll(batteryIcons, i61, i62, i63, i64);
        Collections.addAll(batteryIcons, i65, i66, i67, i68);
        Collections.addAll(batteryIcons, i69, i70, i71, i72);
        Collections.addAll(batteryIcons, i73, i74, i75, i76);
        Collections.addAll(batteryIcons, i77, i78, i79, i80);
        Collections.addAll(batteryIcons, i81, i82, i83, i84);
        Collections.addAll(batteryIcons, i85, i86, i87, i88);
        Collections.addAll(batteryIcons, i89, i90, i91, i92);
        Collections.addAll(batteryIcons, i93, i94, i95, i96);
        Collections.addAll(batteryIcons, i97, i98, i99, i100);
        Collections.addAll(batteryIcons, i101, i102, i103, i104);
        Collections.addAll(batteryIcons, i105, i106, i107, i108);
        Collections.addAll(batteryIcons, i109, i110, i111, i112);
        Collections.addAll(batteryIcons, i113, i114, i115, i116);
        Collections.addAll(batteryIcons, i117, i118, i119, i120);
        // All persisted state lives in the private "battery" preferences file: "key2",
        // "is_calibrated", "last" and "rated".
        prefs = requireContext().getSharedPreferences("battery", Context.MODE_PRIVATE);
        startWithCounter = prefs.getBoolean("key2", false);
        // New slots are drawn each time the view is created, so a fresh view shows a different set
        // of faulty icons. For example, a draw of 57 marks list position 57, which is the icon
        // i58.
        criticalSlot1 = random();
        criticalSlot2 = random();
        criticalSlot3 = random();
        criticalSlot4 = random();
        criticalSlot5 = random();
        criticalSlot6 = random();
        criticalSlot7 = random();
        criticalSlot8 = random();
        criticalSlot9 = random();
        criticalSlot10 = random();
        criticalSlot11 = random();
        criticalSlot12 = random();
        criticalSlot13 = random();
        // The repair pass walks this ordered list by index, while the first scan compares against
        // the thirteen separate fields, so both must hold the same values.
        criticalSlots.clear();
        criticalSlots.add(criticalSlot1);
        criticalSlots.add(criticalSlot2);
        criticalSlots.add(criticalSlot3);
        criticalSlots.add(criticalSlot4);
        criticalSlots.add(criticalSlot5);
        criticalSlots.add(criticalSlot6);
        criticalSlots.add(criticalSlot7);
        criticalSlots.add(criticalSlot8);
        criticalSlots.add(criticalSlot9);
        criticalSlots.add(criticalSlot10);
        criticalSlots.add(criticalSlot11);
        criticalSlots.add(criticalSlot12);
        criticalSlots.add(criticalSlot13);
        adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Picks the visible layout from the persisted flag, so a user who has started a scan
        // before sees the counter layout right away.
        if (!startWithCounter) {
            firstLayout.setVisibility(View.VISIBLE);
            counterLayout.setVisibility(View.INVISIBLE);
        } else {
            firstLayout.setVisibility(View.INVISIBLE);
            counterLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public final void onDestroy() {
        // adView is set only in onCreateView, so it stays null if no view was ever created.
        if (adView != null)
            adView.destroy();
        try {
            // Throws IllegalArgumentException when the receiver isn't registered, and the catch
            // absorbs it.
            requireActivity().unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (adView != null)
            adView.pause();
        try {
            // The button shows the calibrate label only while no pass runs, because each pass
            // overwrites it with a percentage. So "Run" is true when idle, and both result keys
            // get the same bundle.
            boolean isResume = calibrateButton.getText().toString().equals(getString(R.string.calibrate));
            Bundle b = new Bundle();
            b.putBoolean("Run", isResume);
            getParentFragmentManager().setFragmentResult("keyInfo", b);
            getParentFragmentManager().setFragmentResult("keyHelp", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * Requests one interstitial using the ad unit id in R.string.interHelp. The callback fills
     * interstitialAd asynchronously, so handleResult can run before it is set and then falls back
     * to the dialog.
     */
    public final void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(requireContext(), getString(R.string.interHelp), adRequest, new InterstitialAdLoadCallback() {

            @Override
            public final void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new InterstitialContentCallback(CalibrationFragment.this));
            }

            @Override
            public final void onAdFailedToLoad(@NonNull LoadAdError error) {
                interstitialAd = null;
            }
        });
    }

    public final void showRateDialog() {
        // This flag decides both which buttons the dialog gets and whether the rate prompt text is
        // hidden.
        boolean rated = prefs.getBoolean("rated", false);
        final AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());
        alert.setTitle(R.string.success);
        alert.setIcon(R.mipmap.ic_launcher_round);
        alert.setCancelable(false);
        @SuppressLint("InflateParams") View root = View.inflate(requireActivity(), R.layout.end_layout, null);
        TextView textView = root.findViewById(R.id.rate_us_text);
        TextView textViewVer = root.findViewById(R.id.rate_us_ver);
        // Builds "MANUFACTURER MODEL" and skips empty parts. With an empty manufacturer and model
        // X1 the text starts with " X1", followed by the mod_fin string and the Android release.
        String phoneModel = "";
        if (!TextUtils.isEmpty(Build.MANUFACTURER))
            phoneModel += Build.MANUFACTURER;
        if (!TextUtils.isEmpty(Build.MODEL)) {
            phoneModel += " ";
            phoneModel += Build.MODEL;
        }
        textViewVer.setText(String.format(Locale.ROOT, "%s%s%s", phoneModel, getString(R.string.mod_fin), Build.VERSION.RELEASE));
        if (!rated) {
            alert.setPositiveButton(R.string.rate_now, new RateNowClickListener(this)).setNegativeButton(android.R.string.ok, new RateLaterClickListener(this));
        } else {
            alert.setPositiveButton(android.R.string.ok, new RatedOkClickListener(this));
        }
        if (rated) {
            textView.setVisibility(View.GONE);
        }
        alert.setView(root);
        alert.create().show();
    }

    /**
     * Drives the first scan. Each finished BounceIn on icon i draws that icon's status, advances
     * i, updates the percentage and starts the next animation, until all 120 positions are done.
     */
    public final class CalibrateAnimationListener implements Animator.AnimatorListener {

        @Override
        public final void onAnimationStart(Animator animation) {
            if (animation != null) {
                // While the icon bounces it shows the check icon. onAnimationEnd then replaces it
                // with the final status.
                batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.check_icon));
            }
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            try {
                if (!fixModeEnabled) {
                    // Positions that match a random slot get low_icon, except slots 5 and 13,
                    // which get inactive. A position matching several slots takes the first
                    // matching branch.
                    if ((i == criticalSlot1) || (i == criticalSlot2) || (i == criticalSlot3) || (i == criticalSlot4)) {
                        batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.low_icon));
                    } else if (i == criticalSlot5) {
                        batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.inactive));
                    } else if ((i == criticalSlot6) || (i == criticalSlot7)) {
                        batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.low_icon));
                    } else if ((i == criticalSlot8) || (i == criticalSlot9) || (i == criticalSlot10) || (i == criticalSlot11)) {
                        batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.low_icon));
                    } else if (i == criticalSlot12) {
                        batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.low_icon));
                    } else if (i == criticalSlot13) {
                        batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.inactive));
                    } else {
                        batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.healt_icon));
                    }
                } else {
                    batteryIcons.get(i).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.healt_icon));
                }
                i += 1;
                // Progress uses the count of finished icons. After the 60th icon i is 60 and the
                // text reads 50%, and after the last it reads 100%. The double cast keeps the
                // division from truncating to 0.
                calibrateButton.setText(MessageFormat.format("{0}%", (int) ((double) i / batteryIcons.size() * 100)));
                // i reaches 120 only after position 119 is drawn. In fix mode the scan simply
                // stops here, with no result.
                if (i > 119) {
                    completed = true;
                    if (!fixModeEnabled) {
                        calibrated = false;
                        handleResult("Fix");
                    }
                }
                if (!completed) {
                    animate();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
            animation.cancel();
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }

    }

    /**
     * Drives the counter pass, which shows each icon first checked and then healthy, in grid
     * order, with no faulty cells.
     */
    public final class CounterAnimationListener implements Animator.AnimatorListener {

        @Override
        public final void onAnimationStart(Animator animation) {
            if (animation != null)
                batteryIcons.get(counter).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.check_icon));
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            try {
                counter += 1;
                calibrateButton.setText(MessageFormat.format("{0}%", (int) ((double) counter / batteryIcons.size() * 100)));
                if (counter < 120) {
                    // counter was already advanced, so the icon that just finished sits at counter
                    // - 1.
                    batteryIcons.get(counter - 1).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.healt_icon));
                    animateCounter();
                } else if (!fixModeEnabled) {
                    batteryIcons.get(counter - 1).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.healt_icon));
                    completed = false;
                    counter = 0;
                    calibrateButton.setOnClickListener(CalibrationFragment.this);
                    calibrateButton.setText(R.string.calibrate);
                    // "last" is written by the repair pass, and a value of 0 means no repair has
                    // been recorded.
                    final long lastFixTime = prefs.getLong("last", 0);
                    // Longest time since the last fix that still counts as recent
                    final long recentFixLimit = 732_000_000L;
                    // Times are in milliseconds. A repair 100,000,000 ms ago gives "NoError",
                    // while one 800,000,000 ms ago, or no repair at all, gives "NoErrorRes".
                    if (lastFixTime != 0 && (System.currentTimeMillis() - lastFixTime <= recentFixLimit)) {
                        result = "NoError";
                    } else
                        result = "NoErrorRes";
                    handleResult(result);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
            animation.cancel();
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }

    }

    /**
     * Redraws the grid as all healthy when full is true, or all neutral otherwise. It then leaves
     * fix mode and makes the button clickable again.
     */
    public final void resetIcons(final boolean full) {
        calibrated = prefs.getBoolean("is_calibrated", false);
        fixModeEnabled = false;
        if (full) {
            for (final ImageView icon : batteryIcons) {
                icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.healt_icon));
            }
        } else {
            for (final ImageView icon : batteryIcons) {
                icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.neutral));
            }
        }
        calibrateButton.setOnClickListener(this);
        calibrateButton.setText(R.string.calibrate);
    }

    /**
     * Each animate method plays one BounceIn on a single icon, and its listener's end callback
     * calls the method again. A pass is therefore a chain of animations run one after another,
     * here 2.5 s per icon.
     */
    public final void animate() {
        try {
            YoYo.with(Techniques.BounceIn).withListener(new CalibrateAnimationListener()).duration(2500).interpolate(new AccelerateDecelerateInterpolator()).playOn(batteryIcons.get(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void animateCounter() {
        try {
            YoYo.with(Techniques.BounceIn).withListener(new CounterAnimationListener()).duration(2500).interpolate(new AccelerateDecelerateInterpolator()).playOn(batteryIcons.get(counter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fix animations take 3.8 s each. They target the icon whose position is stored at
     * criticalSlots[index], not a running grid position.
     */
    public final void animateFixer() {
        try {
            calibrateButton.setText(R.string.fixing_problems);
            YoYo.with(Techniques.BounceIn).withListener(new FixAnimationListener()).duration(3800).interpolate(new AccelerateDecelerateInterpolator()).playOn(batteryIcons.get(criticalSlots.get(index)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position in criticalSlots for the repair pass, advanced once per finished fix animation.
     */
    public int index = 0;
    public final ArrayList<Integer> criticalSlots = new ArrayList<>();

    public final class FixAnimationListener implements Animator.AnimatorListener {

        @Override
        public final void onAnimationStart(Animator animation) {
            if (animation != null) {
                batteryIcons.get(criticalSlots.get(index)).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.check_icon));
            }
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            try {
                batteryIcons.get(criticalSlots.get(index)).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.healt_icon));
                index += 1;
                // Once the 13th slot is done, index is 13. This step saves the calibrated flag and
                // the current time, turns on fix mode and reports "NoFix", which leads to the
                // rating dialog.
                if (index > 12) {
                    fixNoError = true;
                    fixModeEnabled = true;
                    calibrateButton.setOnClickListener(CalibrationFragment.this);
                    prefs.edit().putBoolean("is_calibrated", true).apply();
                    prefs.edit().putLong("last", System.currentTimeMillis()).apply();
                    calibrated = false;
                    calibrateButton.setText(R.string.calibrate);
                    handleResult("NoFix");
                }
                // fixNoError was set just above on the last step, so no further fix animation
                // starts.
                if (!fixNoError) {
                    animateFixer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
            animation.cancel();
        }


        @Override
        public final void onAnimationRepeat(Animator animation) {

        }
    }

    public final void messageBox(@StringRes final int message) {
        try {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.title_info)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new InfoOkClickListener())
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog can't be cancelled, so the user must choose OK or Cancel, which the listener
     * classes handle.
     */
    public final void repairBox() {
        try {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.text_detect)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setMessage(R.string.text_fix)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new RepairOkClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new RepairCancelClickListener(this))
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onClick(View v) {
        // The persisted flag is reread so the branch follows saved state, not a value left over
        // from an earlier pass.
        calibrated = prefs.getBoolean("is_calibrated", false);
        // If already calibrated, the counter pass runs. If not calibrated at level 100, the first
        // scan runs, and below 100 a dialog is shown. A level above 100 matches no branch, so
        // nothing happens.
        if (v.getId() == R.id.buttonCalibrate && calibrated) {
            try {
                // The listener is removed after the chain starts, and the counter pass restores it
                // when it completes.
                animateCounter();
                calibrateButton.setOnClickListener(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.buttonCalibrate && !calibrated && batteryLevel == 100) {
            try {
                // key2 is saved before the scan, so later view creations show the counter layout
                // even if this scan is interrupted.
                calibrated = true;
                startWithCounter = true;
                prefs.edit().putBoolean("key2", startWithCounter).apply();
                firstLayout.setVisibility(View.INVISIBLE);
                counterLayout.setVisibility(View.VISIBLE);
                i = 0;
                completed = false;
                calibrateButton.setOnClickListener(null);
                animate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.buttonCalibrate && !calibrated && batteryLevel < 100) {
            try {
                new AlertDialog.Builder(requireContext())
                        .setIcon(R.mipmap.ic_launcher_round)
                        .setTitle(R.string.title_no_100)
                        .setCancelable(false)
                        .setMessage(R.string.msg_no_100)
                        .setPositiveButton(R.string.wait, new WaitClickListener())
                        .setNegativeButton(R.string.ignore_start, new IgnoreStartClickListener(this))
                        .create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final class BatteryReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // If EXTRA_TECHNOLOGY is absent this is null, and the isEmpty check below would throw
            // outside the try.
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            if (!technology.isEmpty()) {
                try {
                    final String techText = getString(R.string.tech_txt);
                    // The text update is posted to the UI thread. The label string is read first,
                    // while the fragment is still checked through getString.
                    requireActivity().runOnUiThread(() -> technologyView.setText(MessageFormat.format("{0} {1}", techText, technology)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Stores the outcome, then shows the interstitial if one is loaded. Otherwise it shows the
     * matching dialog: "Fix" asks to repair, "NoFix" opens the rating dialog, and the two no-error
     * names show an info message. Other names do nothing.
     */
    public final void handleResult(@NonNull String which) {
        result = which;
        if (interstitialAd != null) {
            interstitialAd.show(requireActivity());
        } else {
            switch (which) {
                case "NoError":
                    messageBox(R.string.no_errors);
                    break;
                case "Fix":
                    repairBox();
                    break;
                case "NoFix":
                    showRateDialog();
                    break;
                case "NoErrorRes":
                    messageBox(R.string.no_errors_restart);
                    break;
            }
        }
    }

}
