// Stand-in for the ad SDK (not rebuilt here): only what CalibrationFragment calls.
package com.google.android.gms.internal.ads;

import java.util.List;

public final class w9 {

    /** Adds the four items to the list, in order. */
    public static <T> void a(List<T> list, T first, T second, T third, T fourth) {
        list.add(first);
        list.add(second);
        list.add(third);
        list.add(fourth);
    }
}
