// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package ads;

public class LoadAdError {
}
