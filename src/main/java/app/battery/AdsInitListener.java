/*
 * Serves as the completion callback for MobileAds.initialize; the empty body means no step waits
 * on initialisation or reads the returned status.
 */
package app.battery;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Handed to MobileAds in onCreate. The fragment loads its ads on its own, so nothing waits here.
 */
public class AdsInitListener implements OnInitializationCompleteListener {

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
    }
}
