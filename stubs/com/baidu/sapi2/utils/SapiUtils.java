// Stand-in for the account SDK (com.baidu.sapi2): its helper functions.
package com.baidu.sapi2.utils;

import android.content.Context;

/** Helpers for the account SDK. */
public final class SapiUtils {
    private SapiUtils() {
    }

    /** Converts dp to pixels with the display's density, rounded. */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
