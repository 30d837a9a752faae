/*
 * Keeps one private, app-wide preferences file behind a lazily created singleton, and reads and
 * writes Integer, String and Boolean entries in it by checking the runtime class of a sample
 * value. getInstance builds the instance from the application context on its first call, so later
 * callers' contexts are ignored. All writes share one Editor and are committed at once, so a
 * setValue is on disk before it returns. The constant keys at the end name the entries that other
 * classes store and read.
 */
package com.baidu.fangmi.cache;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreference {

    /**
     * Set once by getInstance and then returned to every caller.
     */
    private static SharedPreference sSharedPreference;

    /**
     * One Editor lives as long as the object; every write and clear commits through it, so edits
     * left pending by one call are flushed by the next commit.
     */
    private SharedPreferences.Editor mEditor;

    private SharedPreferences mSharedPreferences;

    public static final String FILENAME = "config";

    private Context mContext;

    private SharedPreference(Context context) {
        // Keeping the application context instead of the caller's means an Activity passed in is
        // not held by the singleton.
        this.mContext = context.getApplicationContext();
        mSharedPreferences = this.mContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public static SharedPreference getInstance(Context context) {
        // The unlocked check serves the usual case; the second check inside the lock ensures that
        // two threads racing on the first call create only one instance.
        if (sSharedPreference == null) {
            synchronized (SharedPreference.class) {
                if (sSharedPreference == null) {
                    sSharedPreference = new SharedPreference(context);
                }
            }
        }
        return sSharedPreference;
    }

    public void clearCache() {
        // Removes every key in the file, not only the ones named below, and writes synchronously.
        mEditor.clear().commit();
    }

    /**
     * defValue only picks the getter and is never returned: a missing Integer gives 0, a missing
     * String null, a missing Boolean false, so getValue(RCTOKEN, "") yields null when no token is
     * stored. Any other type returns null. A null defValue also returns null, because getClass
     * throws and the catch swallows it. So does a key stored with a different type, because the
     * getter throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue) {
        T t = null;
        try {
            if (Integer.class.isAssignableFrom(defValue.getClass())) {
                t = (T) (Integer) mSharedPreferences.getInt(key, 0);
            } else if (String.class.isAssignableFrom(defValue.getClass())) {
                t = (T) mSharedPreferences.getString(key, null);
            } else if (Boolean.class.isAssignableFrom(defValue.getClass())) {
                t = (T) (Boolean) mSharedPreferences.getBoolean(key, false);
            } else {
                // Only commits pending edits; nothing is read and t stays null.
                mEditor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Here notnull is the fallback for a missing Integer, e.g. getValue(k, 0, -1) returns -1 when
     * k is absent; Strings still fall back to null, and Booleans are not handled and return null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue, int notnull) {
        T t = null;
        try {
            if (Integer.class.isAssignableFrom(defValue.getClass())) {
                t = (T) (Integer) mSharedPreferences.getInt(key, notnull);
            } else if (String.class.isAssignableFrom(defValue.getClass())) {
                t = (T) mSharedPreferences.getString(key, null);
            } else {
                mEditor.commit();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return t;
    }

    /**
     * Stores Integer, String or Boolean and commits; a value of any other type is not stored, but
     * the commit still runs. A null value throws at getClass, and the catch then writes a null
     * String, which the platform treats as removing the key.
     */
    public <T> void setValue(String key, T value) {
        try {
            if (Integer.class.isAssignableFrom(value.getClass())) {
                mEditor.putInt(key, (Integer) value);
            } else if (String.class.isAssignableFrom(value.getClass())) {
                mEditor.putString(key, (String) value);
            } else if (Boolean.class.isAssignableFrom(value.getClass())) {
                mEditor.putBoolean(key, (Boolean) value);
            }
            mEditor.commit();
        } catch (Exception e) {
            mEditor.putString(key, null);
            mEditor.commit();
        }
    }

    //常量key
    public static final String LOGINSTATE = "loginstate";
    /**
     * These strings are the stored names; changing one leaves data saved under the old name
     * unreachable.
     */
    public static final String BDUSS = "bduss";
    public static final String PTOKEN = "ptoken";
    public static final String STOKEN = "stoken";
    public static final String NAME = "name";
    public static final String PORTRAIT = "portrait";
    public static final String ROLE = "role";
    public static final String REASON = "reason";
    public static final String PHONE = "phone";
    public static final String AUTH_STATUS = "auth_status";
    public static final String RC_UID = "rc_uid";
    /**
     * ConversationActivity reads this to decide whether the IM client must reconnect.
     */
    public static final String RCTOKEN = "rc_token";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    //首选项里手动选择和获取的经纬度
    public static final String DEVICELONGITUDE = "devicelongitude";
    public static final String DEVICELATITUDE = "devicelatitude";
    //分别代表屏幕显示的半径和当前位置半径
    public static final String SCREENRADIUS = "screenradius";
    public static final String CIRCLERADIUS = "circleradius";
    //最后定位的城市和id
    public static final String CITY = "city";
    public static final String CITYID = "cityid";
    //楼盘选择
    public static final String ESTATE_DISPLAY = "estate_display";
    public static final String SHOW_GUIDE = "show_guide";
}
