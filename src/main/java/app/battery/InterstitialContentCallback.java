/*
 * Sends both endings of a shown interstitial through one path, so the post-scan dialog opens
 * either way.
 */
package app.battery;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Once the interstitial is closed, or cannot be shown, clears it and opens the dialog that the
 * fragment's result names, through handleResult.
 */
public class InterstitialContentCallback extends FullScreenContentCallback {

    private final CalibrationFragment fragment;

    public InterstitialContentCallback(CalibrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        // Cleared before handleResult; the first-scan test expects it null and exactly one repair
        // dialog.
        fragment.interstitialAd = null;
        fragment.handleResult(fragment.result);
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        // Failure reuses the dismiss path unchanged.
        onAdDismissedFullScreenContent();
    }
}
