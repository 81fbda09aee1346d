// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.ads;

/**
 * Why an ad could not be loaded or shown.
 */
public class AdError {
}
