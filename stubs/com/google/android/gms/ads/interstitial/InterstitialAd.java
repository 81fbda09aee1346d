// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * An interstitial that loads for any unit id that is given, and that the user closes at once when shown.
 */
public class InterstitialAd {

    private FullScreenContentCallback callback;

    public static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Answers synchronously; the SDK calls back after a network load.
        if (TextUtils.isEmpty(unitId))
            loadCallback.onAdFailedToLoad(new LoadAdError());
        else
            loadCallback.onAdLoaded(new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad over the activity; the user closes it at once. */
    public void show(Activity activity) {
        if (callback == null)
            return;
        if (activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError());
            return;
        }
        callback.onAdShowedFullScreenContent();
        // Dismisses at once; in the SDK the user closes it.
        callback.onAdDismissedFullScreenContent();
    }
}
