package app.battery;

import com.google.android.gms.ads.OnInitializationCompleteListener;

/**
 * Handed to MobileAds in onCreate. The fragment loads its ads on its own, so nothing waits here.
 */
public class AdsInitListener implements OnInitializationCompleteListener {

    @Override
    public final void onInitializationComplete() {
    }
}
