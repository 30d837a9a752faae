/*
 * Main screen: it builds the map and its FangMiMap controller, then either goes straight to
 * onLogin or first waits for SmsLoginActivity to return. onLogin stores the session, starts push,
 * fetches the IM token from user/getprofile and connects the IM. The role buttons, SelectArea and
 * Question fill mRole, the area and the question draft, which sendQuestion posts together with
 * FangMiMap's ids and center. The map layout and the WebView take turns being visible: showPage
 * hides the map, and showMap or back brings it back. An intent with push "B" opens the my-answer
 * page, both at launch and when the running activity is reused.
 */
package com.baidu.fangmi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.fangmi.ask.FangMiMap;
import com.baidu.fangmi.ask.Question;
import com.baidu.fangmi.ask.SelectArea;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.conversation.FangWebChromeClient;
import com.baidu.fangmi.conversation.RongCloudEvent;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.login.SmsLoginActivity;
import com.baidu.fangmi.pi.PersonalActivity;
import com.baidu.fangmi.pi.PhoneActivity;
import com.baidu.fangmi.setting.SettingActivity;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;
import com.baidu.mapapi.map.MapView;
import com.baidu.sapi2.SapiAccountManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: the map with its circle and count, the role tabs, the place and question rows and the
 * send button, a menu, and one WebView for the server's "my consult" and "my answer" pages. A user
 * who is not signed in is sent to sign-in first.
 */
public class FangMiActivity extends Activity implements View.OnClickListener, FangMiMap.RefreshQuestion {
    static final String TAG = FangMiActivity.class.getSimpleName();

    /**
     * Key passed to the push SDK's startWork in onLogin.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Request codes that tell onActivityResult which child screen returned.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_AREA = 2;
    private static final int REQUEST_QUESTION = 3;

    private MapView mMapView;
    private FangMiMap mFangMiMap;
    private View mMapLayout, mBack;
    private TextView mTitle, mArea, mQuestion, mSend;
    private WebView mWebView;
    /**
     * Set first in onCreate, because initMap and onLogin both read and write through it.
     */
    private SharedPreference mSharedPreference;

    /** 0 asks experts, 1 asks owners. */
    private int mRole;
    /** The question types and text that Question returned. */
    private String mType, mData;

    /**
     * Shape of getprofile's result object; JsonUtil fills these fields by their JsonField names,
     * rc_uid and rc_token.
     */
    public static class Result {
        @JsonUtil.JsonField("rc_uid")
        public String rcUid;
        @JsonUtil.JsonField("rc_token")
        public String rcToken;
    }

    /**
     * The whole getprofile answer; onLogin treats a null result as nothing to connect.
     */
    public static class ResultInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;
        public Result result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_main_layout);
        // The preference store must exist before initMap, which reads the saved map position from
        // it.
        mSharedPreference = SharedPreference.getInstance(this);
        initViews();
        initMap();

        // A signed-in user continues at once; otherwise onLogin runs only when SmsLoginActivity
        // returns RESULT_OK to onActivityResult.
        if (SapiAccountManager.getInstance().isLogin()) {
            onLogin();
        } else {
            startActivityForResult(new Intent(this, SmsLoginActivity.class), REQUEST_LOGIN);
        }
        // Runs after the views are built, so a launch from a push can open my-answer over the map
        // right away.
        handlePush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest push rather than
        // the launch intent.
        setIntent(intent);
        handlePush(intent);
    }

    private void handlePush(Intent intent) {
        // Only the value "B" switches screens; any other value or a missing extra leaves the
        // current view as it is, and the constant-first equals handles null.
        if ("B".equals(intent.getStringExtra("push"))) {
            showMyAnswer();
        }
    }

    private void initViews() {
        mMapLayout = findViewById(R.id.fm_main_layout);
        mTitle = (TextView) findViewById(R.id.fm_title_txt);
        mArea = (TextView) findViewById(R.id.area);
        mQuestion = (TextView) findViewById(R.id.question);
        mSend = (TextView) findViewById(R.id.sendquestion);
        mBack = findViewById(R.id.fm_back_btn);

        // Every listed view sends its clicks to onClick, which dispatches on the id, so a new
        // clickable view needs both an entry here and a case there.
        int[] ids = {R.id.fm_back_btn, R.id.fm_avatar_left, R.id.fm_my_consult, R.id.fm_my_answer,
                R.id.fm_bind_btn, R.id.fm_setting, R.id.fm_askexpert, R.id.fm_askowner, R.id.area,
                R.id.question, R.id.sendquestion};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        mWebView = (WebView) findViewById(R.id.fm_my_answer_webview);
        // The server pages run with JavaScript enabled, and their chrome events go to
        // FangWebChromeClient with this activity as its context.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new FangWebChromeClient(this));
    }

    /**
     * Starts the map where FangMiMap.exit() left it, or at the map's default place.
     */
    private void initMap() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        // FangMiMap gets the map, the count layout, the area label and this activity as its
        // RefreshQuestion callback, which it uses to call refreshSiteInfo and refreshButton.
        mFangMiMap = new FangMiMap(mMapView.getMap(), this, (LinearLayout) findViewById(R.id.mapnum), mArea, this);
        mFangMiMap.init();

        // The saved position, or the given default when nothing was saved.
        String longitude = mSharedPreference.getValue(SharedPreference.LONGITUDE, "");
        String latitude = mSharedPreference.getValue(SharedPreference.LATITUDE, "");
        if (longitude != null && latitude != null) {
            mFangMiMap.refreshMapSite(Double.valueOf(longitude), Double.valueOf(latitude));
        }
        // mRole is still 0 at this point, so the first fetch is for experts and uses the saved
        // radii; the role switch and the area pick call it with different trailing flags.
        mFangMiMap.getMapData(mRole, longitude, latitude,
                mSharedPreference.getValue(SharedPreference.CIRCLERADIUS, ""),
                mSharedPreference.getValue(SharedPreference.SCREENRADIUS, ""), false, true);
    }

    /**
     * Keeps the session for the other screens, starts push work, then fetches the IM token and
     * connects.
     */
    private void onLogin() {
        SapiAccountManager sapi = SapiAccountManager.getInstance();
        // Copies the three session values into preferences for other screens; LOGINSTATE records
        // that sign-in happened.
        mSharedPreference.setValue(SharedPreference.BDUSS, sapi.getSession("bduss"));
        mSharedPreference.setValue(SharedPreference.PTOKEN, sapi.getSession("ptoken"));
        mSharedPreference.setValue(SharedPreference.STOKEN, sapi.getSession("stoken"));
        mSharedPreference.setValue(SharedPreference.LOGINSTATE, true);

        // Push work starts only after sign-in, either here at launch or after the sign-in screen
        // returns.
        PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, API_KEY);

        AsyncHttpClient client = new AsyncHttpClient();
        // The profile request carries only the session fields, and its answer holds the IM uid and
        // token.
        client.post(null, Constants.getHttpUrl() + "user/getprofile", new RequestParams(sessionParams()),
                new HttpResponseHandler() {
                    @Override
                    protected void onSuccess(String content) {
                        Logger.d(TAG, "getProfile------" + content);
                        try {
                            // A parse exception is caught below, so a bad answer only skips the IM
                            // connect.
                            ResultInfo info = JsonUtil.fromJson(content, ResultInfo.class, false);
                            if (info != null && info.result != null) {
                                // The uid and token are stored before connecting, so they are
                                // saved even if the connect fails.
                                mSharedPreference.setValue(SharedPreference.RC_UID, info.result.rcUid);
                                mSharedPreference.setValue(SharedPreference.RCTOKEN, info.result.rcToken);
                                connect(info.result.rcToken);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                    }

                    @Override
                    protected void onFinish() {
                    }
                });
    }

    private void connect(String token) {
        // Only onSuccess acts, by handing the user-info provider to the IM again; a bad token or
        // any other error is only logged.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                Logger.d(TAG, "connect--onTokenIncorrect");
            }

            @Override
            public void onSuccess(String userId) {
                Logger.d(TAG, "connect--onSuccess, userid: " + userId);
                RongCloudEvent.getInstance().initAfterConnect();
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                Logger.e(TAG, "connect--onError: " + e);
            }
        });
    }

    /**
     * Read from the account SDK on every call rather than from preferences. Each call returns a
     * new map that the caller may extend, and any null value is later dropped by RequestParams.
     */
    private Map<String, String> sessionParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bduss", SapiAccountManager.getInstance().getSession("bduss"));
        params.put("ptoken", SapiAccountManager.getInstance().getSession("ptoken"));
        params.put("stoken", SapiAccountManager.getInstance().getSession("stoken"));
        return params;
    }

    /**
     * Toasts when there is no question or nobody in the circle to ask; otherwise posts the
     * question and shows "my consult".
     */
    private void sendQuestion() {
        // Asking experts (role 0) sends the area ids, asking owners sends the member ids. The
        // checks below run in order, so an empty question is reported before an empty circle.
        String ids = mRole == 0 ? mFangMiMap.getAreaIds() : mFangMiMap.getIds();
        if (TextUtils.isEmpty(mData)) {
            Toast.makeText(this, R.string.ask_text_tip, Toast.LENGTH_SHORT).show();
            return;
        } else if (ids == null || mFangMiMap.getQuestionButtonState()) {
            Toast.makeText(this, mRole == 0 ? R.string.ask_expert_null : R.string.ask_owner_null,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = sessionParams();
        // Maps the role to the server's numbering: mRole 0 sends target_role "1", mRole 1 sends
        // "2".
        params.put("target_role", mRole == 0 ? "1" : "2");
        // A null mType is left out of the body by RequestParams instead of being sent.
        params.put("type", mType);
        params.put("question", mData);
        params.put("longitude", mFangMiMap.getCenterLongitude());
        params.put("latitude", mFangMiMap.getCenterLatitude());
        params.put("ids", ids);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() + "consultation/ask", new RequestParams(params),
                new HttpResponseHandler() {
                    @Override
                    protected void onSuccess(String content) {
                        Logger.d(TAG, "sendQuestion------" + content);
                        // Clearing the draft means the next send is refused until a new question
                        // is picked.
                        mType = null;
                        mData = null;
                        mQuestion.setText("");
                        showPage(R.string.my_consult, "page/myconsult");
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                    }

                    @Override
                    protected void onFinish() {
                    }
                });
    }

    /**
     * Shows one of the server's pages over the map, with a back button.
     */
    private void showPage(int title, String page) {
        // The page is reloaded on every call, with bduss percent-encoded into the query.
        mWebView.loadUrl(Constants.getHttpUrl() + page + "?bduss="
                + Uri.encode(SapiAccountManager.getInstance().getSession("bduss")));
        mTitle.setText(title);
        mMapLayout.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes showPage; the hidden WebView keeps its last page.
     */
    private void showMap() {
        mTitle.setText(R.string.app_name);
        mWebView.setVisibility(View.GONE);
        mBack.setVisibility(View.GONE);
        mMapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the my-answer button and from push intents through handlePush.
     */
    public void showMyAnswer() {
        showPage(R.string.switch_btn_txt_my_answer, "page/myanswer");
    }

    private void switchRole(int role) {
        mRole = role;
        // Refetches for the new role without a position or radii; the question draft in mType and
        // mData is kept across the switch.
        mFangMiMap.getMapData(mRole, null, null, null, null, false, false);
    }

    @Override
    public void onClick(View v) {
        // One intent shared by all cases; only the cases that start an activity fill it in.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.fm_back_btn:
                showMap();
                break;
            case R.id.fm_avatar_left:
                startActivity(intent.setClass(this, PersonalActivity.class));
                break;
            case R.id.fm_setting:
                startActivity(intent.setClass(this, SettingActivity.class));
                break;
            case R.id.fm_bind_btn:
                startActivity(intent.setClass(this, PhoneActivity.class));
                break;
            case R.id.fm_my_consult:
                showPage(R.string.my_consult, "page/myconsult");
                break;
            case R.id.fm_my_answer:
                showMyAnswer();
                break;
            case R.id.fm_askexpert:
                switchRole(0);
                break;
            case R.id.fm_askowner:
                switchRole(1);
                break;
            case R.id.area:
                intent.setClass(this, SelectArea.class);
                // "state" tells the child screen which role is being asked.
                intent.putExtra("state", mRole);
                startActivityForResult(intent, REQUEST_AREA);
                break;
            case R.id.question:
                intent.setClass(this, Question.class);
                intent.putExtra("state", mRole);
                // Passing the current draft lets Question open with it already filled in.
                intent.putExtra("value", mData);
                startActivityForResult(intent, REQUEST_QUESTION);
                break;
            case R.id.sendquestion:
                sendQuestion();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child changes nothing, so a cancelled sign-in leaves the user signed out on
        // the map.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_LOGIN) {
            onLogin();
        } else if (requestCode == REQUEST_AREA) {
            // The label is set from the result, the map is recentred, and data is refetched for
            // that point with the fifth flag true.
            String longitude = data.getStringExtra("longitude");
            String latitude = data.getStringExtra("latitude");
            mArea.setText(data.getStringExtra("name"));
            mFangMiMap.refreshMapSite(Double.valueOf(longitude), Double.valueOf(latitude));
            mFangMiMap.getMapData(mRole, longitude, latitude, null, null, true, false);
        } else if (requestCode == REQUEST_QUESTION) {
            // This draft is what sendQuestion checks and posts.
            mType = data.getStringExtra("type");
            mData = data.getStringExtra("data");
            mQuestion.setText(mData);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open page first; only when the map is showing does it leave the activity.
        if (mWebView.getVisibility() == View.VISIBLE) {
            showMap();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void refreshSiteInfo(String name) {
        mArea.setText(name);
    }

    @Override
    public void refreshButton() {
        // Grey while sending is blocked, the accent colour otherwise; this runs when FangMiMap
        // calls back through RefreshQuestion.
        mSend.setBackgroundColor(mFangMiMap.getQuestionButtonState() ? Color.GRAY : Color.parseColor("#ff5a37"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView has to follow the activity's resume and pause.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // exit runs while the MapView is still alive, before its own onDestroy.
        mFangMiMap.exit();
        mMapView.onDestroy();
        super.onDestroy();
    }
}
