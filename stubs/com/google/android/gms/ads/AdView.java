// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A banner that shows the word "Ad" once it has its request, and nothing once destroyed.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Destroys the banner. */
    public void destroy() {
        setText(null);
    }

    /** Loads the banner for the request. */
    public void loadAd(AdRequest request) {
        // Only sets text; the SDK's loadAd requests a banner over the network.
        setText("Ad");
    }

    /** Pauses the banner; nothing refreshes in this stand-in. */
    public void pause() {
    }

    /** Resumes the banner; nothing refreshes in this stand-in. */
    public void resume() {
    }
}
