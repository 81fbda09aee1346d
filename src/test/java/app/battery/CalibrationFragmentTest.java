/*
 * Drives CalibrationFragment inside MainActivity under Robolectric: each test launches the
 * activity, sends a sticky ACTION_BATTERY_CHANGED with a level and technology, then drains the
 * main looper so the fragment's posted steps and dialogs run before the asserts. Helpers fetch the
 * latest AlertDialog, press its buttons, record the button's text history and read which drawable
 * resource each cell shows. Keys written to the "battery" preferences (key2, is_calibrated, last,
 * rated) choose the fragment's path, and each test assumes it starts with none of them set.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.adimov.bateryrepair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalibrationFragmentTest {

    /**
     * One day in milliseconds, 86,400,000, for aging the stored last time by 3 and 10 days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests steer the fragment by writing here, so this must be the file the fragment reads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("battery", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private CalibrationFragment fragment;

    /**
     * setup() takes the activity through create, start and resume, so the fragment's view exists
     * before the broadcast; MainActivity adds only one fragment, hence get(0).
     */
    private void launch(int level) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (CalibrationFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        battery(level, "Li-ion");
    }

    private void battery(int level, String technology) {
        // Sticky, so the intent also reaches a receiver that registers later; idle then lets the
        // fragment handle it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology));
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper, so work the fragment posted has
        // happened before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text that the button shows from now on, in order. */
    private List<String> buttonTexts() {
        List<String> texts = new ArrayList<>();
        // afterTextChanged fires on each setText, so the list gains one entry per update and keeps
        // filling after this method returns.
        fragment.calibrateButton.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /**
     * The latest shown dialog stays returned after it closes, which is why tests can assert
     * isShowing() is false on it.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String buttonText() {
        return fragment.calibrateButton.getText().toString();
    }

    /**
     * getCreatedFromResId gives the resource the ImageView's current drawable was built from, so
     * cells compare as R.drawable ids.
     */
    private int icon(int cell) {
        return shadowOf(fragment.batteryIcons.get(cell).getDrawable()).getCreatedFromResId();
    }

    private void assertAllCells(int drawable) {
        for (int cell = 0; cell < 120; cell++)
            assertEquals("cell " + cell, drawable, icon(cell));
    }

    /** Taps Calibrate at 100 % and runs the first scan to its end. */
    private void firstScan() {
        launch(100);
        fragment.calibrateButton.performClick();
        idle();
    }

    /** The first scan, then OK in the repair dialog: the fix pass runs to the rate dialog. */
    private void fixPass() {
        firstScan();
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void startShowsFirstLayoutThenCounterLayoutOnceKey2IsStored() {
        launch(100);
        assertEquals(View.VISIBLE, fragment.firstLayout.getVisibility());
        assertEquals(View.INVISIBLE, fragment.counterLayout.getVisibility());
        assertEquals(120, fragment.batteryIcons.size());
        // Cell n must be the view whose id is named i(n+1): cell 0 is i1, cell 119 is i120.
        for (int cell = 0; cell < 120; cell++)
            assertEquals(app.getResources().getIdentifier("i" + (cell + 1), "id", app.getPackageName()), fragment.batteryIcons.get(cell).getId());
        // The stub AdView only shows Ad once loadAd has run.
        assertEquals("Ad", fragment.adView.getText().toString());
        // Non-null because the stub answers the load before returning, for any non-empty unit id.
        assertNotNull(fragment.interstitialAd);

        // A new view, as on return from the back stack, replaces the cells and slots, not adds to them
        controller.get().getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        controller.get().getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals(120, fragment.batteryIcons.size());
        assertSame(fragment.requireView().findViewById(R.id.i1), fragment.batteryIcons.get(0));
        // 13, the number of criticalSlot fields the first-scan test reads.
        assertEquals(13, fragment.criticalSlots.size());

        prefs.edit().putBoolean("key2", true).commit();
        launch(100);
        assertEquals(View.INVISIBLE, fragment.firstLayout.getVisibility());
        assertEquals(View.VISIBLE, fragment.counterLayout.getVisibility());
    }

    @Test
    public void batteryBroadcastSetsTechnologyLineAndLevel() {
        launch(100);
        battery(40, "NiMH");
        assertEquals(app.getString(R.string.tech_txt) + " NiMH", fragment.technologyView.getText().toString());
        // Follows the latest broadcast, 40, not the 100 sent at launch.
        assertEquals(40, fragment.batteryLevel);
    }

    @Test
    public void tapBelow100AsksFirstWaitStartsNothingIgnoreStartsTheFirstScan() {
        launch(40);
        fragment.calibrateButton.performClick();
        idle();
        assertEquals(app.getString(R.string.title_no_100), shadowOf(dialog()).getTitle().toString());
        // Positive is the wait button: the dialog closes and the screen stays as it was before the
        // tap.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertEquals(View.VISIBLE, fragment.firstLayout.getVisibility());
        assertEquals(app.getString(R.string.calibrate), buttonText());

        fragment.calibrateButton.performClick();
        idle();
        // Negative is the ignore button, which runs the first scan at once.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("key2", false));
        assertEquals(View.VISIBLE, fragment.counterLayout.getVisibility());
        // Ends at 100% though the level is 40, so the scan's count does not follow the battery.
        assertEquals("100%", buttonText());
        // The ignore path ends at the same repair dialog as a tap at 100 %.
        assertEquals(app.getString(R.string.text_fix), message());
    }

    @Test
    public void firstScanMarksSlotCellsAndOpensRepairDialogOnceAfterTheInterstitial() {
        launch(100);
        assertNotNull(fragment.interstitialAd);
        List<String> texts = buttonTexts();
        fragment.calibrateButton.performClick();
        // Checked before idle: the tap clears the listener at once, before any step runs.
        assertFalse(fragment.calibrateButton.hasOnClickListeners());
        idle();
        // 120 updates run from 0% to 100%, so the steps are not one per percent: the 60th, index
        // 59, already reads 50%.
        assertEquals(120, texts.size());
        assertEquals(List.of("0%", "1%", "2%"), texts.subList(0, 3));
        assertEquals("50%", texts.get(59));
        assertEquals("100%", buttonText());
        assertTrue(prefs.getBoolean("key2", false));
        int[] slots = {fragment.criticalSlot1, fragment.criticalSlot2, fragment.criticalSlot3, fragment.criticalSlot4,
                fragment.criticalSlot5, fragment.criticalSlot6, fragment.criticalSlot7, fragment.criticalSlot8,
                fragment.criticalSlot9, fragment.criticalSlot10, fragment.criticalSlot11, fragment.criticalSlot12,
                fragment.criticalSlot13};
        // A cell's expected icon comes from the lowest slot index holding it, since the downward
        // loop overwrites first with each smaller match: indexes 4 and 12 mean inactive, any other
        // index low, none healthy. If criticalSlot2 and criticalSlot5 both held 7, first ends at 1
        // and cell 7 expects low_icon.
        for (int cell = 0; cell < 120; cell++) {
            int first = -1;
            for (int s = slots.length - 1; s >= 0; s--)
                if (slots[s] == cell) first = s;
            int expected = first < 0 ? R.drawable.healt_icon : (first == 4 || first == 12) ? R.drawable.inactive : R.drawable.low_icon;
            assertEquals("cell " + cell, expected, icon(cell));
        }
        // The stub interstitial closes at once, and the dismiss callback cleared the field.
        assertNull(fragment.interstitialAd);
        // Counts over every dialog shown during the test, not just the latest, so a second repair
        // dialog would be caught.
        int repairDialogs = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shadowOf((AlertDialog) shown).getMessage().toString().equals(app.getString(R.string.text_fix)))
                repairDialogs++;
        assertEquals(1, repairDialogs);
    }

    @Test
    public void repairOkFixesSlotsStoresTheFixAndOpensRateDialogThenLaterLeadsToTheCounterPass() {
        firstScan();
        long before = System.currentTimeMillis();
        List<String> texts = buttonTexts();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.fixing_problems), texts.get(0));
        assertEquals(app.getString(R.string.calibrate), buttonText());
        for (int slot : fragment.criticalSlots)
            assertEquals(R.drawable.healt_icon, icon(slot));
        // The fix stores is_calibrated and a last time in milliseconds, which the counter-pass
        // test ages.
        assertTrue(prefs.getBoolean("is_calibrated", false));
        assertTrue(prefs.getLong("last", 0) >= before);
        assertEquals(app.getString(R.string.success), shadowOf(dialog()).getTitle().toString());
        String ver = ((TextView) dialog().findViewById(R.id.rate_us_ver)).getText().toString();
        // Manufacturer, one space, model, then mod_fin and the release appended with no spaces.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + app.getString(R.string.mod_fin) + Build.VERSION.RELEASE, ver);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.rate_us_text).getVisibility());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertAllCells(R.drawable.healt_icon);
        // After a fix, the fresh last makes the next tap end in no_errors.
        fragment.calibrateButton.performClick();
        idle();
        assertEquals(app.getString(R.string.no_errors), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void repairCancelPaintsEveryCellNeutralAndEnablesTheButton() {
        firstScan();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertAllCells(R.drawable.neutral);
        assertEquals(app.getString(R.string.calibrate), buttonText());
        assertTrue(fragment.calibrateButton.hasOnClickListeners());
        assertFalse(prefs.getBoolean("is_calibrated", false));
    }

    @Test
    public void rateNowStoresRatedAndOpensTheStoreThenTheRateDialogHasOneOk() {
        fixPass();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("rated", false));
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.adimov.bateryrepair", store.getDataString());
        assertAllCells(R.drawable.healt_icon);

        // Reopened directly, now with rated stored, to check the rated form of the dialog.
        fragment.showRateDialog();
        assertEquals(View.GONE, dialog().findViewById(R.id.rate_us_text).getVisibility());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(app.getString(android.R.string.ok), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        fragment.calibrateButton.performClick();
        idle();
        assertEquals(app.getString(R.string.no_errors), message());
    }

    @Test
    public void counterPassSaysNoErrorsWhileTheFixIsRecentElseRestart() {
        // key2 skips the first layout; is_calibrated with a last 3 days old counts as a recent
        // fix.
        prefs.edit().putBoolean("key2", true).putBoolean("is_calibrated", true)
                .putLong("last", System.currentTimeMillis() - 3 * DAY).commit();
        launch(100);
        List<String> texts = buttonTexts();
        fragment.calibrateButton.performClick();
        idle();
        assertEquals("50%", texts.get(59));
        assertAllCells(R.drawable.healt_icon);
        assertEquals(app.getString(R.string.calibrate), buttonText());
        assertEquals(app.getString(R.string.no_errors), message());

        // At 10 days the message turns to no_errors_restart, so the cut-off lies between 3 and 10
        // days.
        prefs.edit().putLong("last", System.currentTimeMillis() - 10 * DAY).commit();
        fragment.calibrateButton.performClick();
        idle();
        assertEquals(app.getString(R.string.no_errors_restart), message());

        prefs.edit().remove("last").commit();
        fragment.calibrateButton.performClick();
        idle();
        assertEquals(app.getString(R.string.no_errors_restart), message());
    }

    @Test
    public void pauseHandsTheRunStateToTheParentAndDestroyUnregistersTheReceiver() {
        launch(100);
        List<String> results = new ArrayList<>();
        // Listens on the activity's fragment manager for both keys and records each result as
        // key=Run.
        for (String key : new String[]{"keyInfo", "keyHelp"})
            controller.get().getSupportFragmentManager().setFragmentResultListener(key, controller.get(),
                    (String k, Bundle b) -> results.add(k + "=" + b.getBoolean("Run")));
        // With the button showing calibrate, pausing sends Run true to both keys, keyInfo first.
        controller.pause();
        assertEquals(List.of("keyInfo=true", "keyHelp=true"), results);

        controller.resume();
        // With 50% on the button the next pause sends false, so Run follows the button's text.
        fragment.calibrateButton.setText("50%");
        controller.pause();
        assertEquals(List.of("keyInfo=true", "keyHelp=true", "keyInfo=false", "keyHelp=false"), results);

        // The stub AdView clears its text on destroy, so the empty text shows the banner was
        // destroyed; no registered receiver may name BatteryReceiver.
        controller.stop().destroy();
        assertEquals("", fragment.adView.getText().toString());
        for (Object receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(receiver.toString().contains("BatteryReceiver"));
    }
}
