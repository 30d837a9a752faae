/*
 * Runs the expert verification form: the user's area, career start year, reason, specialty and a
 * certificate picture are gathered and then posted to the server. On creation, the stored auth
 * status decides whether the edit controls are shown. The activity then posts the session tokens
 * to user/getverify and fills each field from the returned JSON, with the certificate downloaded
 * in a background task. Each field is edited in a child activity, and onActivityResult stores the
 * value that comes back. Submitting sends a multipart post, and mHandler turns the outcome into UI
 * changes through message codes 1, 3 and 4.
 */
package com.baidu.fangmi.pi.auth.expert;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.fangmi.R;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.MultipartRequestParams;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;
import com.baidu.fangmi.util.Utils;
import com.baidu.sapi2.SapiAccountManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ExpertActivity extends Activity implements View.OnClickListener{
    private SharedPreference mSharedPreference;
    /**
     * Raw value read from SharedPreference.AUTH_STATUS in initViews; "1" and "2" lock the form
     * both visually and in onClick.
     */
    private String mAuthStatus;
    private TextView mAuthButton;
    /**
     * Certificate bitmap, set by the download task or by the data picker's result; a non-null
     * value is one of the conditions in isReadyToAuth.
     */
    private Bitmap mPic;
    TextView mAreaTextView;
    TextView mReasonTextView;
    TextView mSkillTextView;
    ImageView mAuthDataImg;
    TextView mTimeTextView;
    /**
     * mDistrict holds the district id sent to the server, while mDistrictText holds the name shown
     * in mAreaTextView; both must be non-empty before submitting.
     */
    String mDistrict = null;
    String mDistrictText = null;
    String mCareerStartTime;
    String mDescription;
    String mSeniority;
    String mField = null;
    final static String TAG = ExpertActivity.class.getSimpleName();
    LoadAsyncTask mLoadTask;
    /**
     * Start of the current submission in milliseconds, used to keep the uploading overlay up for
     * at least UPLOADING_LENGTH.
     */
    long mAuthStartTime = 0;
    private static final long UPLOADING_LENGTH = 1000;
    /**
     * True from the moment setAuthData posts until the request ends; while it is true,
     * onBackPressed ignores the back key.
     */
    boolean isAuthing = false;
    /**
     * Runs on the main thread, so background callbacks can touch views through it. Code 1 marks
     * the certificate as present and rechecks the button. Code 3 reports a successful submission,
     * and code 4 a failed one. The handler is also passed to Utils.saveImageByBitmap.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mAuthDataImg
                        .setImageResource(R.drawable.fm_auth_btn_red);
                enableAuthButton();
            } else if (msg.what == 3) {
                hideUploading();
                // setResult has to happen before finish() so the caller receives code 10 together
                // with the description.
                backToAuthSelectPopupWindow();
                String text = getResources().getString(R.string.auth_hint);
                Toast.makeText(ExpertActivity.this, text, Toast.LENGTH_LONG).show();
                ExpertActivity.this.finish();
            } else if(msg.what == 4){
                hideUploading();
                String text = getResources().getString(R.string.auth_failed);
                Toast.makeText(ExpertActivity.this, text, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_expert);
        initViews();
        getAuthData();
    }

    private void initViews() {
        mAreaTextView = (TextView) findViewById(R.id.fm_area_txt);
        mTimeTextView = (TextView) findViewById(R.id.fm_time_txt);
        mReasonTextView = (TextView) findViewById(R.id.fm_reason_txt);
        mSkillTextView = (TextView) findViewById(R.id.fm_skill_txt);
        mAuthDataImg = (ImageView) findViewById(R.id.fm_data_img);
        mAuthButton = (TextView) findViewById(R.id.fm_auth_button);
        mAuthButton.setOnClickListener(this);
        findViewById(R.id.fm_city).setOnClickListener(this);
        findViewById(R.id.fm_area).setOnClickListener(this);
        findViewById(R.id.fm_time).setOnClickListener(this);
        findViewById(R.id.fm_reason).setOnClickListener(this);
        findViewById(R.id.fm_data).setOnClickListener(this);
        findViewById(R.id.fm_skill).setOnClickListener(this);
        findViewById(R.id.fm_back_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                ExpertActivity.this.finish();
            }
        });
        // Swallow touches while the uploading overlay is shown
        findViewById(R.id.fm_uploading).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The edit arrows and the submit button are hidden when the status is "1" or "2". onClick
        // repeats the same check, because the rows themselves still receive clicks.
        mSharedPreference = SharedPreference.getInstance(this);
        mAuthStatus = mSharedPreference.getValue(SharedPreference.AUTH_STATUS, "");
        if ("1".equals(mAuthStatus) || "2".equals(mAuthStatus)) {
            findViewById(R.id.fm_area_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.fm_time_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.fm_reason_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.fm_skill_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.fm_auth_button).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.fm_area_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_time_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_reason_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_skill_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_auth_button).setVisibility(View.VISIBLE);
        }
    }

    private void getAuthData() {
        // Posts the three login session tokens plus role 1 to fetch any verification data saved
        // earlier. The onFailure and onFinish callbacks are empty, so on a failed request the form
        // simply stays blank.
        Map<String, String> map = new HashMap<String, String>();
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        map.put("bduss", bduss);
        map.put("ptoken", ptoken);
        map.put("stoken", stoken);
        map.put("role", Integer.toString(1));
        Logger.d(TAG, "getAuthData");
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(map);
        client.post(null, Constants.getHttpUrl() + "user/getverify",
                params, new HttpResponseHandler() {
                    @Override
                    protected void onSuccess(String data) {
                        Logger.d(TAG, "getAuthData------" + data);
                        try {
                            ResultInfo info = JsonUtil.fromJson(data,
                                    ResultInfo.class, false);
                            // A field is only copied when the response value is non-empty, so
                            // empty server values leave both the view and the member unchanged.
                            if (null != info && null != info.result) {
                                if (!TextUtils.isEmpty(info.result.district)) {
                                    mAreaTextView
                                            .setText(info.result.districtDisplay);
                                    mDistrict = info.result.district;
                                    mDistrictText = info.result.districtDisplay;
                                }
                                if (!TextUtils.isEmpty(info.result.careerStarttime)) {
                                    // Seniority is the current year minus the start year. For
                                    // example, a start year three years back gives "3" and shows
                                    // "3年". The same year gives "0", which is displayed as under
                                    // one year. If the start year doesn't parse, startYear stays
                                    // 0, and the seniority becomes the whole current year.
                                    mCareerStartTime = info.result.careerStarttime;
                                    Time time = new Time();
                                    time.setToNow(); // 取得系统时间。
                                    int startYear = 0;
                                    try{
                                        startYear = Integer.parseInt(mCareerStartTime);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    mSeniority = (time.year - startYear) + "";
                                    if ("0".equals(mSeniority)) {
                                        mTimeTextView.setText("不到1年");
                                    } else {
                                        mTimeTextView.setText(mSeniority + "年");
                                    }
                                }
                                if (!TextUtils.isEmpty(info.result.description)) {
                                    mReasonTextView
                                            .setText(info.result.description);
                                    mDescription = info.result.description;
                                }
                                if (!TextUtils.isEmpty(info.result.field)) {
                                    mSkillTextView.setText(info.result.field);
                                    mField = info.result.field;
                                }
                                // The certificate arrives as a URL. LoadAsyncTask downloads it off
                                // the main thread and keeps the task in mLoadTask so onDestroy can
                                // cancel it.
                                if (!TextUtils.isEmpty(info.result.certPic)) {
                                    mLoadTask = new LoadAsyncTask();
                                    mLoadTask.execute(info.result.certPic);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                    }
                });
    }

    /**
     * Reuses the launching intent as the result, putting the current description under "data" with
     * result code 10.
     */
    final void backToAuthSelectPopupWindow() {
        Intent intent = getIntent();
        intent.putExtra("data", mDescription);
        this.setResult(10, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != data) {
            Bundle bundle = data.getExtras();
            if (null != bundle) {
                String dataStr = bundle.getString("data");
                if (resultCode == 10) {
                    // Both the id and the name are overwritten even when they are empty, but the
                    // label only changes when both are present.
                    mDistrict = bundle.getString("id");
                    mDistrictText = bundle.getString("name");
                    if (!TextUtils.isEmpty(mDistrict)
                            && !TextUtils.isEmpty(mDistrictText)) {
                        mAreaTextView.setText(mDistrictText);
                    }
                } else if (resultCode == 20) {
                    if (!TextUtils.isEmpty(dataStr)) {
                        mCareerStartTime = dataStr;
                        Time time = new Time();
                        time.setToNow(); // 取得系统时间。
                        int startYear = 0;
                        try{
                            startYear = Integer.parseInt(dataStr);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        mSeniority = (time.year - startYear) + "";
                        if ("0".equals(mSeniority)) {
                            mTimeTextView.setText("不到1年");
                        } else {
                            mTimeTextView.setText(mSeniority + "年");
                        }
                    }
                } else if (resultCode == 30) {
                    if (!TextUtils.isEmpty(dataStr)) {
                        mReasonTextView.setText(dataStr);
                        mDescription = dataStr;
                    }
                } else if (resultCode == 40) {
                    // Here the picker returns the bitmap itself as a Parcelable under "data", not
                    // a string.
                    if (null != bundle.getParcelable("data")) {
                        mPic = bundle.getParcelable("data");
                        mAuthDataImg
                                .setImageResource(R.drawable.fm_auth_btn_red);
                    }
                } else if (resultCode == 50) {
                    if (!TextUtils.isEmpty(dataStr)) {
                        mSkillTextView.setText(dataStr);
                        mField = dataStr;
                    }
                }
                // Runs after every accepted result, so the submit button turns red as soon as the
                // last required field arrives.
                enableAuthButton();
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * doInBackground runs on a worker thread, while onPostExecute runs on the main thread. If
     * cancelled, onCancelled runs instead and the bitmap is dropped.
     */
    class LoadAsyncTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadBitmap(urls[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.d(TAG, "LoadAsyncTask onCancelled");
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            Logger.d(TAG, "LoadAsyncTask onPostExecute");
            // The bitmap is null when the download failed, and it is still stored and passed on to
            // be saved as temp_auth.jpg, the file that setAuthData uploads.
            mPic = bitmap;
            Utils.saveImageByBitmap(mPic, Constants.CACHE_PATH + "temp_auth.jpg", mHandler);
        }

        public LoadAsyncTask() {
        }
    }

    /**
     * Returns null on a non-200 status, on a missing entity, when decoding fails, or on any
     * exception. The request is aborted when an exception occurs.
     */
    private Bitmap downloadBitmap(String url) {
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Logger.w("ImageDownloader", "Error " + statusCode
                        + " while retrieving bitmap from " + url);
                return null;
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    final Bitmap bitmap = BitmapFactory
                            .decodeStream(inputStream);
                    return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            getRequest.abort();
            Logger.w("ImageDownloader", "Error while retrieving bitmap from "
                    + url);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return null;
    }

    /**
     * This only ever switches the button to red and never resets it. Clicks are gated separately
     * by isReadyToAuth in onClick.
     */
    final void enableAuthButton() {
        if (isReadyToAuth()) {
            mAuthButton.setBackgroundResource(R.color.red);
        }
    }

    @Override
    public void onClick(View view) {
        // A single Intent is built up front and then filled for whichever row was tapped. The
        // current value is sent as an extra so the child activity can prefill it.
        if (!"1".equals(mAuthStatus) && !"2".equals(mAuthStatus)) {
            Intent intent = new Intent();
            if (view.getId() == R.id.fm_auth_button) {
                if (isReadyToAuth()) {
                    // The overlay is shown before the request starts; mHandler hides it again on
                    // message 3 or 4.
                    showUploading();
                    setAuthData();
                }
            } else if (view.getId() == R.id.fm_area) {
                intent.putExtra("areaData", mDistrictText);
                intent.putExtra("areaDataId", mDistrict);
                intent.setClass(ExpertActivity.this, AreaActivity.class);
                startActivityForResult(intent, 10);
            } else if (view.getId() == R.id.fm_time) {
                intent.putExtra("timeData", mCareerStartTime);
                intent.setClass(ExpertActivity.this,
                        ExpertTimeSelectPopupWindow.class);
                startActivityForResult(intent, 20);
            } else if (view.getId() == R.id.fm_reason) {
                intent.putExtra("reasonData", mDescription);
                intent.setClass(ExpertActivity.this, ReasonActivity.class);
                startActivityForResult(intent, 30);
            } else if (view.getId() == R.id.fm_data) {
                intent.setClass(ExpertActivity.this,
                        ExpertAuthDataSelectPopupWindow.class);
                startActivityForResult(intent, 40);
            } else if (view.getId() == R.id.fm_skill) {
                intent.putExtra("skillData", mField);
                intent.setClass(ExpertActivity.this,
                        ExpertSpecialtyActivity.class);
                startActivityForResult(intent, 50);
            } else if (view.getId() == R.id.fm_city) {
                // The city row only logs.
                Logger.d(TAG, "click city");
            }
        }
    }

    /**
     * Requires the district id and name, the start year, the description and a bitmap. The
     * specialty (mField) and the derived seniority are not part of this check.
     */
    private boolean isReadyToAuth() {
        if (!TextUtils.isEmpty(mDistrict)
                && !TextUtils.isEmpty(mDistrictText)
                && !TextUtils.isEmpty(mCareerStartTime)
                && !TextUtils.isEmpty(mDescription)
                && mPic != null) {
            return true;
        }
        return false;
    }

    /**
     * The session tokens plus the form fields are sent as multipart text parts, with role "1" and
     * city_id "131" as fixed values. The certificate is attached from the cache file, not from
     * mPic.
     */
    private void setAuthData() {
        mAuthStartTime = System.currentTimeMillis();
        Map<String, String> keyValues = new HashMap<String, String>();
        String bduss = SapiAccountManager.getInstance().getSession(
                "bduss");
        String ptoken = SapiAccountManager.getInstance().getSession(
                "ptoken");
        String stoken = SapiAccountManager.getInstance().getSession(
                "stoken");
        keyValues.put("bduss", bduss);
        keyValues.put("ptoken", ptoken);
        keyValues.put("stoken", stoken);
        keyValues.put("role", "1");
        keyValues.put("city_id", "131");
        keyValues.put("district", mDistrict);
        keyValues.put("career_starttime", mCareerStartTime);
        keyValues.put("seniority", mSeniority);
        keyValues.put("description", mDescription);
        keyValues.put("field", mField);
        MultipartRequestParams params = new MultipartRequestParams(keyValues);
        try {
            params.put("cert_pic",
                    new File(Constants.CACHE_PATH, "temp_auth.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        isAuthing = true;
        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl()
                        + "user/postverify", params,
                new HttpResponseHandler() {
                    @Override
                    protected void onSuccess(String result) {
                        Logger.d(TAG, "Auth Expert success");
                        isAuthing = false;
                        Logger.d(TAG, (System.currentTimeMillis() - mAuthStartTime) + "");
                        // Keep the uploading overlay visible for at least UPLOADING_LENGTH ms
                        long delay = UPLOADING_LENGTH - (System.currentTimeMillis() - mAuthStartTime);
                        if(delay > 0){
                            mHandler.sendEmptyMessageDelayed(3, delay);
                        } else {
                            mHandler.sendEmptyMessage(3);
                        }
                    }

                    @Override
                    protected void onFinish() {
                        // onFinish also clears the flag, so the back key is re-enabled however the
                        // request ends.
                        isAuthing = false;
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                        Logger.d(TAG, "Auth Expert failure: " + content);
                        isAuthing = false;
                        // Message 4 hides the overlay and shows a failure toast but keeps the
                        // activity open, so the user can retry.
                        mHandler.sendEmptyMessage(4);
                    }
                });
    }

    final void hideUploading() {
        findViewById(R.id.fm_uploading).setVisibility(View.GONE);
    }

    private void showUploading() {
        findViewById(R.id.fm_uploading).setVisibility(View.VISIBLE);
    }

    /**
     * Maps one verification record. The JsonField annotations bind the server's snake_case keys to
     * these fields. role and cityId start as "1" and "131" until a response overwrites them.
     */
    public static class Result {
        public String role = "1";
        @JsonUtil.JsonField("city_id")
        public String cityId = "131";
        public String district;
        @JsonUtil.JsonField("district_display")
        public String districtDisplay;
        @JsonUtil.JsonField("career_starttime")
        public String careerStarttime;
        @JsonUtil.JsonField("cert_pic")
        public String certPic;
        public String seniority;
        public String description;
        public String field;
    }

    /**
     * Top-level response wrapper: the record is nested under "result", next to the request id.
     */
    public static class ResultInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;
        public Result result;
    }

    @Override
    public void onBackPressed() {
        // Only blocks the system back key during a submission. The header's back button still
        // calls finish() directly.
        if (!isAuthing) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the download so that onPostExecute never runs on a destroyed
        // activity.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        super.onDestroy();
    }
}
