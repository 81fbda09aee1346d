/*
 * Base for the rate dialog's buttons: RateNowClickListener calls this body through super and
 * RatedOkClickListener inherits it whole.
 */
package app.battery;

import android.content.DialogInterface;

/**
 * Closes the rate dialog: every cell healthy, the button enabled again.
 */
public class RateLaterClickListener implements DialogInterface.OnClickListener {

    protected final CalibrationFragment fragment;

    public RateLaterClickListener(CalibrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // true paints healthy cells; RepairCancelClickListener passes false for neutral.
        fragment.resetIcons(true);
    }
}
