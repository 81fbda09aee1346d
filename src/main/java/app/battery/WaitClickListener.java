package app.battery;

/**
 * Closes the "not 100 %" dialog; no scan starts.
 */
public class WaitClickListener extends InfoOkClickListener {
}
