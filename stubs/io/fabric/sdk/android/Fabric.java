// Stand-in for Fabric (its services can't be had): with() takes the kits and does nothing more.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
