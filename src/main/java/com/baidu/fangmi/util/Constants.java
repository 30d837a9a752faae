/*
 * Holds static settings read across the app. The server address comes from a system property with
 * a fallback. The picker lists are mostly literal arrays, and the two year lists are computed once
 * when the class loads.
 */
package com.baidu.fangmi.util;

import android.os.Environment;

import java.util.Calendar;

/**
 * App-wide settings: the environment, the server address, the cache folder and the fixed option
 * lists shown by the pickers.
 */
public class Constants {

    public enum Env {
        OL, QA, RD
    }

    /**
     * The environment is fixed at compile time by this constant.
     */
    public static final Env ENV = Env.OL;

    /**
     * True only for monkey test runs, where signing out is skipped.
     */
    public static final boolean MONKEY = false;

    /**
     * Folder for cached pictures and the update package, ending in "/".
     */
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/fangmi/";

    /**
     * Question types when asking experts.
     */
    public static final String[] ASKEXPERT = {"房价走势", "买房时机", "学区", "贷款政策", "新房",
            "二手房", "投资置业", "区域规划"};

    /**
     * Question types when asking owners.
     */
    public static final String[] ASKOWNER = {"小区环境", "物业服务", "周边配套", "学区", "交通",
            "停车", "邻里", "房屋质量"};

    /**
     * Household options for the family picker.
     */
    public static final String[] FAMILY = {"单身", "二人世界", "三口之家", "三代同堂", "其他"};

    /**
     * Options for the travel-mode picker.
     */
    public static final String[] TRIP_MODE = {"公交", "地铁", "自驾", "骑行", "步行"};

    /**
     * Years an expert may have started the career in, newest first.
     */
    public static final String[] EXPERT_TIME = years(30);

    /**
     * Years an owner may have moved in, newest first.
     */
    public static final String[] OWNER_TIME = years(30);

    /**
     * Specialty options for expert profiles.
     */
    public static final String[] SEXPERTSPECIALTY = {"房价走势", "学区房", "新房", "二手房",
            "商业地产", "贷款政策", "投资置业", "区域规划"};

    /**
     * Specialty options for owner profiles.
     */
    public static final String[] SOWNERSPECIALTY = {"小区环境", "物业服务", "周边配套", "学区",
            "交通出行", "户型设计", "停车", "房屋质量"};

    /**
     * The server address, ending in "/". The system property fangmi.server overrides the default.
     */
    public static String getHttpUrl() {
        // Read on every call, so setting the property takes effect for requests made afterwards.
        return System.getProperty("fangmi.server", "http://127.0.0.1:8360/");
    }

    private static String[] years(int count) {
        // Uses the year at class load: with current year Y the list is Y, Y-1 … Y-29, so a process
        // running across New Year keeps the old list.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String[] years = new String[count];
        for (int i = 0; i < count; i++) {
            years[i] = String.valueOf(year - i);
        }
        return years;
    }
}
