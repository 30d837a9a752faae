/*
 * Converts dp to pixels with the display density, rounding to the nearest pixel.
 */
package com.baidu.panosdk.plugin.indoor.util;

import android.content.Context;

/**
 * Screen unit conversions for the indoor album.
 */
public class ScreenUtils {

    /**
     * Converts dp to whole pixels with the screen density.
     */
    public static int dip2px(int dp, Context context) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, which
        // is 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
