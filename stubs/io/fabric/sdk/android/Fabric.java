package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the crash-reporting host (not served; not rebuilt). It only lets the
 * app's start-up call run: the kits handed in are kept and nothing is reported anywhere.
 */
public class Fabric {
    private static Object[] kits = new Object[0];

    public static void with(Context context, Object... kitsToStart) {
        kits = kitsToStart;
    }
}
