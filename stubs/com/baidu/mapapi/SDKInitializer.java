// Stand-in for the map SDK's (com.baidu.mapapi) SDKInitializer: keeps the application context for the SDK.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context sContext;

    /**
     * Must run before map objects are made; BitmapDescriptorFactory reads resources through it.
     */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The context kept by initialize, or null before it.
     */
    public static Context getContext() {
        return sContext;
    }
}
