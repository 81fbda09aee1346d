// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.ads;

/**
 * Told what becomes of a full-screen ad that is shown.
 */
public abstract class FullScreenContentCallback {

    /**
     * Lacks the SDK's onAdClicked and onAdImpression callbacks.
     */
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
