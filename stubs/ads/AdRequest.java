// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package ads;

public class AdRequest {

    public AdRequest(Builder builder) {
    }

    public static class Builder {
    }
}
