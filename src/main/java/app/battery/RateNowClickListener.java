/*
 * Puts storing and the store link in front of the later handler's dismiss and reset.
 */
package app.battery;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stores "rated", opens the app's store page and closes the rate dialog.
 */
public class RateNowClickListener extends RateLaterClickListener {

    public RateNowClickListener(CalibrationFragment fragment) {
        super(fragment);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With rated set, the next rate dialog shows only an OK button, as the tests check.
        fragment.prefs.edit().putBoolean("rated", true).apply();
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fragment.requireContext().getPackageName())));
        // Runs last: dismiss, then resetIcons(true).
        super.onClick(dialog, which);
    }
}
