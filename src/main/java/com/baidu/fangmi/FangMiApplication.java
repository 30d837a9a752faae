/*
 * Sets up each process that starts the app. It registers a silent-share listener that removes
 * itself after its first call. It then configures the account SDK for the environment picked by
 * Constants.ENV and initializes the map SDK with the application context. The IM SDK starts only
 * in the app's own process or the io.rong.push process, and its event handler is attached only in
 * the app's own process.
 */
package com.baidu.fangmi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.baidu.fangmi.conversation.RongCloudEvent;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.Logger;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;
import com.baidu.sapi2.utils.enums.Switch;

import io.rong.imkit.RongIM;

public class FangMiApplication extends Application {
    static final String TAG = FangMiApplication.class.getSimpleName();

    private static final String LOGINTPL = "maifangbang";

    private static final String APPID      = "YOUR_APP_ID";
    private static final String APPKEY     = "YOUR_APP_KEY";
    private static final String CUSTOM_THEME_URL = "file:///android_asset/sapi_theme/style.css";

    /**
     * Matches this process id against the running app processes and returns that entry's name. It
     * returns null when no entry matches, which makes both process checks in onCreate false, so IM
     * setup is skipped.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }
        /**
         * The runtime environment is set on the builder after the chained calls, and the
         * configuration handed to init comes from the later build() call, so it carries that
         * environment.
         */
        private void initSapiAccountManager() {
        SapiConfiguration.Builder builder = new SapiConfiguration.Builder(this);
        builder.setProductLineInfo(LOGINTPL, APPID, APPKEY)
                .initialShareStrategy(LoginShareStrategy.CHOICE)
                .smsLoginConfig(new SapiConfiguration.SmsLoginConfig(Switch.OFF, Switch.OFF, Switch.OFF))
                .skin(CUSTOM_THEME_URL)
                .debug(true)
                .build();

            // OL maps to the online domain and QA to the QA domain. Any other value of
            // Constants.ENV falls through to the RD domain.
            if (Constants.ENV == Constants.Env.OL) {
                builder.setRuntimeEnvironment(Domain.DOMAIN_ONLINE);
            } else if (Constants.ENV == Constants.Env.QA) {
                builder.setRuntimeEnvironment(Domain.DOMAIN_QA);
            } else {
                builder.setRuntimeEnvironment(Domain.DOMAIN_RD);
            }
            SapiConfiguration config = builder.build();

        SapiAccountManager.getInstance().init(config);
    }

    private void registerShareListeners() {

        SapiAccountManager.registerSilentShareListener(new SapiAccountManager.SilentShareListener() {
            @Override
            public void onSilentShare() {

                Logger.e(TAG, "onSilentShare----------");

                // The listener unregisters itself on its first call, so each registration handles
                // at most one silent share. After that it only logs whether an account is logged
                // in.
                SapiAccountManager.unregisterSilentShareListener();
                final SapiAccountManager sapi = SapiAccountManager.getInstance();

                if (sapi.isLogin()) {
                    Logger.e(TAG, "onSilentShare true----------");
                } else {
                    Logger.e(TAG, "onSilentShare false----------");
                }
            }
        });
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The share listener is registered before initSapiAccountManager, so it already exists
        // when the account manager is initialized.
        registerShareListeners();
        initSapiAccountManager();
        // 在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
        SDKInitializer.initialize(getApplicationContext());

        // Each check calls getCurProcessName again. A null name fails both equals calls, because
        // each is called on the non-null side.
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext())) ||
                "io.rong.push".equals(getCurProcessName(getApplicationContext()))) {
            /**
             * 初始化 IMKit SDK
             */
            RongIM.init(this);
            if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext()))) {
                /**
                 * 融云SDK事件监听处理
                 */
                RongCloudEvent.getInstance().init(this);
            }
        }

    }

}
