/*
 * Settings screen. It loads the user's consultation time window and SMS flag from user/getoptions
 * and shows them. After a successful load, each onPause posts the current values to
 * user/editprofile. Each onResume reads the installed version and asks Upgrade for the latest one;
 * noticeUpgradeResult shows a new-version dot and keeps the details that are handed to
 * AboutActivity. Times are edited through TimeSelectPopupWindow, the comment row opens a market
 * page, and the switch changes mSmsState through a confirmation dialog.
 */
package com.baidu.fangmi.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;
import com.baidu.fangmi.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends Activity implements View.OnClickListener, Upgrade.UpgradeCallBack,
        WiperSwitch.OnChangedListener {

    static final String TAG = SettingActivity.class.getSimpleName();
    private TextView mTitle;
    private ImageView mBack;
    private TextView mVersion;
    private RelativeLayout mAbout;
    private String mCurVersion;
    private boolean mIsNeedUpgrade = false;
    private ImageView mNewTip;
    private UpgradeInfo mUpgradeInfo;
    private Upgrade mUpgrade;
    private AlertDialog mDialog;
    private WiperSwitch mWiperSwitch;
    String mBeginTime;
    String mEndTime;
    int mSmsState;// 1 开启状态 0关闭状态
    /**
     * Becomes true only in the getoptions success path and never returns to false.
     */
    private boolean mIsSettingLoaded = false;
    private RelativeLayout mTime;
    private RelativeLayout mComment;
    private TextView mTimeSelect;
    private SharedPreference mSharedPreference;

    /**
     * Shape of the getoptions reply as read by JsonUtil.fromJson; JsonField binds each annotated
     * field to the named JSON key.
     */
    public static class ResultInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;
        public Result result;

    }

    /**
     * The times are kept as the strings the server sends. is_sms uses the same 1 on / 0 off
     * meaning as mSmsState.
     */
    public static class Result {
        @JsonUtil.JsonField("consult_start_time")
        public String starttime;
        @JsonUtil.JsonField("consult_end_time")
        public String endtime;
        @JsonUtil.JsonField("is_sms")
        public int smsstate;
    }

    /**
     * Requires showDialog to have run first, since mDialog is only assigned there.
     */
    final void closeDialog() {
        mDialog.dismiss();
    }

    /**
     * Posts the three stored session values to user/getoptions. On success it copies start time,
     * end time and SMS state into the fields, marks the settings loaded and redraws.
     */
    private void getSetting() {

        Map<String, String> params = new HashMap<String, String>();

        params.put("bduss", mSharedPreference.getValue(SharedPreference.BDUSS, "bduss"));
        params.put("ptoken", mSharedPreference.getValue(SharedPreference.PTOKEN, "ptoken"));
        params.put("stoken", mSharedPreference.getValue(SharedPreference.STOKEN, "stoken"));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() + "user/getoptions", new RequestParams(params),
                new HttpResponseHandler() {
                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onSuccess(String response) {
                        try {
                            // A parse failure or a reply without a result object throws inside
                            // this try, so nothing is copied and mIsSettingLoaded stays false.
                            ResultInfo result = JsonUtil.fromJson(response, ResultInfo.class, false);
                            mBeginTime = result.result.starttime;
                            mEndTime = result.result.endtime;
                            mSmsState = result.result.smsstate;
                            // Set before refreshUi, so the upload in onPause still happens even if
                            // the redraw throws.
                            mIsSettingLoaded = true;
                            refreshUi();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                    }
                });

    }

    private void getVersionInfo() {
        mUpgrade.getUpgradeInfo();
    }

    private void init() {
        mTitle = (TextView) findViewById(R.id.fm_title_txt);
        mTitle.setText(getString(R.string.setting));

        mTimeSelect = (TextView) findViewById(R.id.choicetime);

        mAbout = (RelativeLayout) findViewById(R.id.about);
        mAbout.setOnClickListener(this);

        mBack = (ImageView) findViewById(R.id.fm_back_btn);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);

        mWiperSwitch = (WiperSwitch) findViewById(R.id.switchid);
        mWiperSwitch.setOnChangedListener(this);

        mTime = (RelativeLayout) findViewById(R.id.time);
        mTime.setOnClickListener(this);

        mComment = (RelativeLayout) findViewById(R.id.comment);
        mComment.setOnClickListener(this);

        mNewTip = (ImageView) findViewById(R.id.newtip);
        mNewTip.setVisibility(View.GONE);

        LinearLayout customerText = (LinearLayout) findViewById(R.id.customerinfo);
        mSharedPreference = SharedPreference.getInstance(this);
        // Only auth status "2" shows the customer info block; every other stored value hides it.
        if ("2".equals(mSharedPreference.getValue(SharedPreference.AUTH_STATUS, "0"))) {
            customerText.setVisibility(View.VISIBLE);
        } else {
            customerText.setVisibility(View.GONE);
        }
        // Created here, but version checks through it start only in onResume.
        mUpgrade = new Upgrade(this, this);

        // 获取用户已配置设置
        getSetting();

    }

    final void modifyPushStatus() {
        mWiperSwitch.refreshState();
    }

    private void openAppStore(String appPkg, String marketPkg) {
        try {
            if (!TextUtils.isEmpty(appPkg)) {
                Uri uri = Uri.parse("market://details?id=" + appPkg);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPkg)) {
                    intent.setPackage(marketPkg);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins begin and end with a hyphen for the time row. Any mSmsState other than 1 shows the
     * switch as off.
     */
    final void refreshUi() {

        mTimeSelect.setText(mBeginTime + "-" + mEndTime);
        if (mSmsState == 1) {
            mWiperSwitch.setChecked(true);
        } else {
            mWiperSwitch.setChecked(false);
        }
    }

    /**
     * flag 1 is the SMS confirmation: OK sets mSmsState to 0 and refreshes the switch, while
     * Cancel closes the dialog and sets it to 1. With flag 0 the dialog is only a message, and
     * either button just dismisses it. Each call replaces mDialog.
     */
    private void showDialog(String message, final int flag) {
        mDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (flag == 1) {
                            mSmsState = 0;
                            // 修改智能推送状态
                            modifyPushStatus();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog();
                        if (flag == 1) {
                            mSmsState = 1;
                        }
                    }
                }).show();
    }

    /**
     * Posts the session values, both times and is_sms ("0" or "1" from mSmsState) to
     * user/editprofile. Only success is logged; a failure is dropped without a retry.
     */
    private void uploadSetting() {

        Map<String, String> params = new HashMap<String, String>();

        params.put("bduss", mSharedPreference.getValue(SharedPreference.BDUSS, "bduss"));
        params.put("ptoken", mSharedPreference.getValue(SharedPreference.PTOKEN, "ptoken"));
        params.put("stoken", mSharedPreference.getValue(SharedPreference.STOKEN, "stoken"));
        params.put("consult_start_time", mBeginTime);
        params.put("consult_end_time", mEndTime);
        params.put("is_sms", String.valueOf(mSmsState));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() + "user/editprofile", new RequestParams(params),
                new HttpResponseHandler() {
                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onSuccess(String response) {
                        Logger.d(TAG, "onSuccess");
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                    }
                });

    }

    /**
     * A null result leaves the previous state untouched. The dot is only ever shown here, never
     * hidden. mCurVersion must already be set, which onResume does before calling getVersionInfo.
     */
    @Override
    public void noticeUpgradeResult(UpgradeInfo upgradeInfo) {
        if (upgradeInfo != null) {
            mUpgradeInfo = upgradeInfo;
            if (compareVersion(upgradeInfo.mVersion, mCurVersion) > 0) {
                mIsNeedUpgrade = true;
                mNewTip.setVisibility(View.VISIBLE);
            } else {
                mIsNeedUpgrade = false;
            }
        }
    }

    /**
     * Compares dotted versions part by part as numbers, so 1.10.0 is newer than 1.9.0.
     */
    private static int compareVersion(String a, String b) {
        // The sign of the first differing part is the result, and a part missing from the shorter
        // string counts as 0, so 1.2 equals 1.2.0. A non-numeric part makes parseInt throw
        // NumberFormatException.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Example: 1.10.0 against 1.9.0 finds 1-1=0, then 10-9=1, and returns 1.
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data or extras are ignored entirely, including the call to super.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Only the picker's result code 10 is handled; the request code is not checked.
                if (resultCode == 10) {
                    String begin = bundle.getString("begin");
                    String end = bundle.getString("end");
                    // Compares by length first and then lexically, so numeric-style strings order
                    // correctly. "9" against "10" is shorter and accepted, while "11" against "10"
                    // is rejected with a message and the old window is kept.
                    if (begin.length() > end.length() || begin.length()==end.length() && begin.compareTo(end)>0) {
                        showDialog("开始时间必须小于结束时间", 0);
                    } else {
                        mTimeSelect.setText(begin + "-" + end);
                        mBeginTime = begin;
                        mEndTime = end;
                    }
                }

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.fm_back_btn:
            finish();
            break;
        case R.id.about:
            Intent intent = new Intent(this, AboutActivity.class);
            intent.putExtra("isneedupgrade", mIsNeedUpgrade);
            if (mIsNeedUpgrade) {
                // Non-null here, because noticeUpgradeResult stores mUpgradeInfo whenever it sets
                // mIsNeedUpgrade to true.
                intent.putExtra("url", mUpgradeInfo.mUrl);
                intent.putExtra("upgradeinfo", mUpgradeInfo.mInfo);
                intent.putExtra("version", mUpgradeInfo.mVersion);
            }
            intent.setClass(this, AboutActivity.class);
            startActivity(intent);
            break;
        case R.id.time:
            intent = new Intent(this, TimeSelectPopupWindow.class);
            intent.putExtra(TimeSelectPopupWindow.BEGINTIME, mBeginTime);
            intent.putExtra(TimeSelectPopupWindow.ENDTIME, mEndTime);
            // Request code 10; the reply comes back through onActivityResult as begin and end
            // extras.
            startActivityForResult(intent, 10);
            break;
        case R.id.comment:
            // No market package is given, so any app that handles market links may open the page.
            openAppStore("com.baidu.searchbox", null);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_setting);
        init();
    }

    @Override
    protected void onPause() {
        // Runs every time the screen loses focus, so one visit can upload several times.
        super.onPause();
        // Only settings read from the server are sent back, so a failed read overwrites nothing.
        if (mIsSettingLoaded) {
            uploadSetting();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the upgrade check repeats each time. The version
        // field is set before getVersionInfo because noticeUpgradeResult compares against it.
        super.onResume();
        mVersion = (TextView) findViewById(R.id.version);
        mCurVersion = String.valueOf(Utils.getPackageInfo(this).versionName);
        mVersion.setText("V" + mCurVersion);

        getVersionInfo();

    }

    @Override
    public void onChanged(boolean checked) {
        // Turning the switch on asks for confirmation through dialog flag 1. Turning it off sets
        // mSmsState to 1 and refreshes the switch right away.
        if (checked) {
            showDialog(getString(R.string.pushmessage), 1);
        } else {
            // 禁用
            mSmsState = 1;
            mWiperSwitch.refreshState();
        }
    }
}
