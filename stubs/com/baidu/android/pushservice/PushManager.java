// Stand-in for the push SDK (com.baidu.android.pushservice): starting push work. No push server; binding answers locally.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/** Starts push work for the app. */
public final class PushManager {
    private PushManager() {
    }

    /**
     * Binds the app: broadcasts a bind result to the app's package with error code 0, an app id
     * derived from apiKey, this install's user id (made once, kept in "push_stub" preferences) and
     * a new random channel id. loginType is always LOGIN_TYPE_API_KEY here.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        // In this stub, loginType is never read and every bind reports error code 0, unlike the
        // push SDK, whose bind goes through its server and can fail.
        SharedPreferences prefs = context.getSharedPreferences("push_stub", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = randomId();
            prefs.edit().putString("user_id", userId).commit();
        }
        Intent intent = new Intent(PushConstants.ACTION_RECEIVE)
                .putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND)
                .putExtra(PushConstants.EXTRA_ERROR_CODE, 0)
                .putExtra(PushConstants.EXTRA_APP_ID, String.valueOf(apiKey.hashCode() & Integer.MAX_VALUE))
                .putExtra(PushConstants.EXTRA_USER_ID, userId)
                .putExtra(PushConstants.EXTRA_CHANNEL_ID, randomId())
                .putExtra(PushConstants.EXTRA_REQUEST_ID, randomId());
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /** A random decimal id. */
    private static String randomId() {
        return Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    }
}
