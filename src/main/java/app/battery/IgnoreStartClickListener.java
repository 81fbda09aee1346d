/*
 * Accepts a scan below 100 % by setting the fragment's fields directly, then calling animate,
 * which finds them already set.
 */
package app.battery;

import android.content.DialogInterface;
import android.view.View;

/**
 * Starts the first scan below 100 %, as a tap at 100 % does.
 */
public class IgnoreStartClickListener implements DialogInterface.OnClickListener {

    private final CalibrationFragment fragment;

    public IgnoreStartClickListener(CalibrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.calibrated = true;
        fragment.startWithCounter = true;
        // Stored key2 makes later launches open on the counter layout.
        fragment.prefs.edit().putBoolean("key2", true).apply();
        fragment.firstLayout.setVisibility(View.INVISIBLE);
        fragment.counterLayout.setVisibility(View.VISIBLE);
        fragment.i = 0;
        fragment.completed = false;
        // Removing the listener keeps taps from starting a second run meanwhile.
        fragment.calibrateButton.setOnClickListener(null);
        fragment.animate();
    }
}
