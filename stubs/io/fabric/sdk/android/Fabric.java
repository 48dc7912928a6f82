package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which no reachable registry serves: it keeps the kits it is started with.
 */
public final class Fabric {
    private static Object[] kits = new Object[0];

    private Fabric() {
    }

    public static void with(Context context, Object... startedKits) {
        kits = startedKits;
    }
}
