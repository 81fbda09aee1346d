// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike the SDK's LoadAdError.
 */
public class LoadAdError extends AdError {
}
