// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Keeps nothing from the builder, unlike the SDK's AdRequest.
     */
    protected AdRequest(Builder builder) {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
