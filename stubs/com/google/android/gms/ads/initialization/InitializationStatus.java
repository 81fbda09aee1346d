// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.ads.initialization;

/**
 * What MobileAds hands on once it is initialised; this stand-in has no ad adapters to report.
 */
public interface InitializationStatus {
}
