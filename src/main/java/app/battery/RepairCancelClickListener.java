/*
 * Dismisses, then calls resetIcons(false); the repair-cancel test expects a click listener
 * restored and is_calibrated still unset.
 */
package app.battery;

import android.content.DialogInterface;

/**
 * Closes the repair dialog without fixing: every cell neutral, the button enabled again.
 */
public class RepairCancelClickListener implements DialogInterface.OnClickListener {

    private final CalibrationFragment fragment;

    public RepairCancelClickListener(CalibrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.resetIcons(false);
    }
}
