/*
 * Inherits the later handler whole: OK dismisses and calls resetIcons(true).
 */
package app.battery;

/**
 * The single OK of the rate dialog once the app is rated; it closes the dialog as "later" does.
 */
public class RatedOkClickListener extends RateLaterClickListener {

    public RatedOkClickListener(CalibrationFragment fragment) {
        super(fragment);
    }
}
