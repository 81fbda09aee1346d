/*
 * Starts animateFixer; per the repair test, the pass heals each slot, stores is_calibrated and
 * last, then opens the rate dialog.
 */
package app.battery;

import android.content.DialogInterface;

/**
 * Runs the fix pass over the critical slots. The button takes no tap until the pass ends.
 */
public class RepairOkClickListener implements DialogInterface.OnClickListener {

    private final CalibrationFragment fragment;

    public RepairOkClickListener(CalibrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cleared first, so no tap lands between OK and the pass.
        fragment.calibrateButton.setOnClickListener(null);
        fragment.animateFixer();
    }
}
