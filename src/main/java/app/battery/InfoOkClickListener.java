/*
 * Only dismisses the dialog it is attached to; WaitClickListener inherits this body unchanged.
 */
package app.battery;

import android.content.DialogInterface;

/**
 * Closes the info box.
 */
public class InfoOkClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
