// Stand-in for the account SDK (com.baidu.sapi2): its logger.
package com.baidu.sapi2.utils;

import android.util.Log;

/** Logs for the account SDK. */
public final class L {
    private static final String TAG = "sapi";

    private L() {
    }

    /** Logs an error with its stack trace. */
    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
