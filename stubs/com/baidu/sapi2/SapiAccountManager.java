// Stand-in for the account SDK (com.baidu.sapi2): the signed-in session, kept in the stand-in's own
// preferences ("sapi_stub") so a restart stays signed in.
package com.baidu.sapi2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** Holds who is signed in and the session values derived from that name. */
public final class SapiAccountManager {
    private static final String KEY_NAME = "name";

    private static SapiAccountManager sInstance;
    private static SilentShareListener sSilentShareListener;

    SapiConfiguration config;
    private SharedPreferences prefs;

    /** Told when init has looked for a sign-in shared by other apps. */
    public interface SilentShareListener {
        void onSilentShare();
    }

    private SapiAccountManager() {
    }

    public static synchronized SapiAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new SapiAccountManager();
        }
        return sInstance;
    }

    public static void registerSilentShareListener(SilentShareListener listener) {
        sSilentShareListener = listener;
    }

    public static void unregisterSilentShareListener() {
        sSilentShareListener = null;
    }

    /**
     * Opens the stored session. No other app shares a sign-in with the stand-in, so the silent
     * share ends at once with the stored session, and the registered listener is told.
     */
    public void init(SapiConfiguration config) {
        this.config = config;
        prefs = config.context.getSharedPreferences("sapi_stub", Context.MODE_PRIVATE);
        SilentShareListener listener = sSilentShareListener;
        if (listener != null) {
            listener.onSilentShare();
        }
    }

    public boolean isLogin() {
        return prefs.getString(KEY_NAME, null) != null;
    }

    /** Signs in as name. */
    void login(String name) {
        prefs.edit().putString(KEY_NAME, name).commit();
    }

    public void logout() {
        prefs.edit().remove(KEY_NAME).commit();
    }

    /**
     * A session value derived from the signed-in name: the key in upper case, "-", the name
     * (bduss is "BDUSS-" + name). Null when signed out.
     */
    public String getSession(String key) {
        String name = prefs.getString(KEY_NAME, null);
        return name == null ? null : key.toUpperCase(Locale.US) + "-" + name;
    }
}
