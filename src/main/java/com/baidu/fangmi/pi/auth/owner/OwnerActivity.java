/*
 * Shows and submits the owner verification form. On creation it fetches any earlier verification
 * data from the server, fills the text views and downloads the certificate picture, which is
 * cached as temp_auth.jpg. Tapping a row opens a chooser activity; the returned estate, move-in
 * time, field or picture updates the form, and enableAuthButton turns the submit button red once
 * isReadyToAuth sees every required value. Submitting posts these values and the cached picture as
 * a multipart request. On success the handler sets result 20 carrying mEstateDisplay and finishes;
 * on failure it shows a toast. When the stored auth status is "1" or "2", the edit controls are
 * hidden and clicks are ignored.
 */
package com.baidu.fangmi.pi.auth.owner;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

/**
 * 
 * 业主认证展示页面
 * 
 */
public class OwnerActivity extends Activity implements OnClickListener {

    /**
     * Minimum time, in milliseconds, that the uploading overlay stays visible after a successful
     * submit; setAuthData uses it to delay message 3.
     */
    private static final long UPLOADING_LENGTH = 1000;

    static final String TAG = OwnerActivity.class.getSimpleName();

    ImageView mAuthDataImg;

    TextView mTimeTextView;

    TextView mCommunityTextView;

    TextView mSkillTextView;

    private TextView mAuthButton;

    private SharedPreference mSharedPreference;

    private String mAuthStatus;

    private Bitmap mPic;

    long mAuthStartTime = 0;

    /**
     * Set while the verification post is in flight; onBackPressed ignores the back key while it is
     * true.
     */
    boolean isAuthing = false;

    String mEstateIntime;

    String mEstate;

    String mEstateDisplay;

    String mField;

    LoadAsyncTask mLoadTask;

    /**
     * Runs on the main thread. mHandler is passed to Utils.saveImageByBitmap; message 1 shows the
     * certificate placeholder and re-checks the submit button. Messages 3 and 4 come from
     * setAuthData's success and failure callbacks.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 业主证件照(默认)
            if (msg.what == 1) {
                mAuthDataImg.setImageResource(R.drawable.fm_auth_btn_red);
                enableAuthButton();
            } else if (msg.what == 3) { // 上传成功
                hideUploading();
                // The result must be set before finish() for the launching activity to receive it.
                backToAuthSelectPopupWindow();
                String tips = getResources().getString(R.string.auth_hint);
                Toast.makeText(OwnerActivity.this, tips, Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == 4) { // 上传失败
                hideUploading();
                String tips = getResources().getString(R.string.auth_failed);
                Toast.makeText(OwnerActivity.this, tips, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Reuses the launching intent and returns result code 20 with the chosen estate's display name
     * under "data".
     */
    final void backToAuthSelectPopupWindow() {
        Intent intent = getIntent();
        intent.putExtra("data", mEstateDisplay);
        setResult(20, intent);
    }

    /**
     * 下载图片
     */
    private Bitmap downloadBitmap(String url) {
        // Blocking GET, so it must run off the main thread; the only caller is
        // LoadAsyncTask.doInBackground. It returns null on a non-200 status, a missing entity, an
        // undecodable stream or any exception.
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Logger.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from "
                        + url);
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();

                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            getRequest.abort();
            Logger.w("ImageDownloader", "Error while retrieving bitmap from " + url);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return null;
    }

    /**
     * Downloads the certificate URL in the background. On the main thread it stores the picture in
     * mPic and writes it to CACHE_PATH/temp_auth.jpg, the same file setAuthData uploads.
     */
    class LoadAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.d(TAG, "LoadAsyncTask onCancelled");
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            Logger.d(TAG, "LoadAsyncTask onPostExecute");

            // result is null when the download failed, which keeps isReadyToAuth false.
            mPic = result;

            Utils.saveImageByBitmap(mPic,
                    Constants.CACHE_PATH + "temp_auth.jpg",
                    mHandler);
        }
    }

    /**
     * Only sets the red background; it is called after the form data changes and from handler
     * message 1.
     */
    final void enableAuthButton() {
        if (isReadyToAuth()) {
            mAuthButton.setBackgroundResource(R.color.red);
        }
    }

    /**
     * 初始化时获取认证过的数据
     */
    private void getAuthData() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Session values from the account manager authenticate both the fetch and the submit.
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        paramsMap.put("bduss", bduss);
        paramsMap.put("ptoken", ptoken);
        paramsMap.put("stoken", stoken);
        paramsMap.put("role", Integer.toString(2));

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams(paramsMap);

        // The response JSON is mapped onto ResultInfo. Each non-empty field overwrites its member
        // and view, and a non-empty cert_pic starts LoadAsyncTask.
        client.post(null, Constants.getHttpUrl() + "user/getverify", params,
                new HttpResponseHandler() {
                    @Override
                    protected void onSuccess(String content) {
                        Logger.d(TAG, "Owner-getAuthData------" + content);

                        try {
                            ResultInfo resultInfo = JsonUtil.fromJson(content, ResultInfo.class,
                                    false);
                            if (resultInfo != null && resultInfo.result != null) {
                                if (!TextUtils.isEmpty(resultInfo.result.estateIntime)) {
                                    mEstateIntime = resultInfo.result.estateIntime;
                                    mTimeTextView.setText(mEstateIntime + "年");
                                }

                                if (!TextUtils.isEmpty(resultInfo.result.estate)) {
                                    // The check is on estate, but the view shows estate_display.
                                    mCommunityTextView.setText(resultInfo.result.estateDisplay);
                                    mEstate = resultInfo.result.estate;
                                    mEstateDisplay = resultInfo.result.estateDisplay;
                                }

                                if (!TextUtils.isEmpty(resultInfo.result.field)) {
                                    mSkillTextView.setText(resultInfo.result.field);
                                    mField = resultInfo.result.field;
                                }

                                if (!TextUtils.isEmpty(resultInfo.result.certPic)) {
                                    mLoadTask = new LoadAsyncTask();
                                    mLoadTask.execute(resultInfo.result.certPic);
                                }

                            }
                        } catch (Exception e) {
                            // Parse errors are only printed; the form keeps whatever values were
                            // already set.
                            e.printStackTrace();
                        }
                    }

                    // Fetch failures are ignored and the form stays empty for the user to fill in.
                    @Override
                    protected void onFailure(Throwable error, String content) {

                    }

                    @Override
                    protected void onFinish() {

                    }
                });
    }

    final void hideUploading() {
        findViewById(R.id.fm_uploading).setVisibility(View.GONE);
    }

    /**
     * 初始化View
     */
    private void initViews() {
        mTimeTextView = (TextView) findViewById(R.id.fm_time_txt);
        mCommunityTextView = (TextView) findViewById(R.id.fm_community_txt);
        mSkillTextView = (TextView) findViewById(R.id.fm_skill_txt);
        mAuthDataImg = (ImageView) findViewById(R.id.fm_data_img);
        mAuthButton = (TextView) findViewById(R.id.fm_auth_button);

        this.findViewById(R.id.fm_city).setOnClickListener(this);
        this.findViewById(R.id.fm_time).setOnClickListener(this);
        this.findViewById(R.id.fm_data).setOnClickListener(this);
        this.findViewById(R.id.fm_community).setOnClickListener(this);
        this.findViewById(R.id.fm_skill).setOnClickListener(this);
        mAuthButton.setOnClickListener(this);
        findViewById(R.id.fm_back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // Consuming every touch on the overlay blocks taps on the form beneath it while uploading.
        findViewById(R.id.fm_uploading).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        mSharedPreference = SharedPreference.getInstance(this);
        // An empty default leaves the form editable.
        mAuthStatus = mSharedPreference.getValue(SharedPreference.AUTH_STATUS, "");

        // Status "1" or "2" hides the edit arrows and the submit button; onClick applies the same
        // check.
        if ("1".equals(mAuthStatus) || "2".equals(mAuthStatus)) {
            findViewById(R.id.fm_community_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.fm_time_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.fm_skill_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.fm_auth_button).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.fm_community_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_time_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_skill_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_auth_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * mField is not part of the check, so the form can be submitted without a field.
     */
    private boolean isReadyToAuth() {
        if (!TextUtils.isEmpty(mEstateIntime) && !TextUtils.isEmpty(mEstate)
                && !TextUtils.isEmpty(mEstateDisplay) && mPic != null) {
            return true;
        }
        return false;
    }

    private void setAuthData() {
        // The start time lets onSuccess keep the overlay up until UPLOADING_LENGTH has passed.
        mAuthStartTime = System.currentTimeMillis();
        Map<String, String> paramsMap = new HashMap<String, String>();
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        paramsMap.put("bduss", bduss);
        paramsMap.put("ptoken", ptoken);
        paramsMap.put("stoken", stoken);
        paramsMap.put("role", "2");
        // Fixed city id, the same value as Result.cityId's default.
        paramsMap.put("city_id", "131");
        paramsMap.put("estate", mEstate);
        paramsMap.put("estate_intime", mEstateIntime);
        paramsMap.put("field", mField);

        MultipartRequestParams params = new MultipartRequestParams(paramsMap);
        try {
            // The picture is read from the cache file, not from mPic. If put throws
            // FileNotFoundException, it is printed and the post still goes ahead.
            params.put("cert_pic", new File(Constants.CACHE_PATH, "temp_auth.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        isAuthing = true;
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() + "user/postverify", params,
                new HttpResponseHandler() {
                    @Override
                    protected void onSuccess(String content) {
                        Logger.d(TAG, "Auth Owner success");
                        isAuthing = false;

                        Logger.d(TAG, "" + (System.currentTimeMillis() - mAuthStartTime));
                        // Example: a reply after 300 ms gives 1000 − 300 = 700, so message 3 is
                        // delayed 700 ms. A reply after 1200 ms gives −200, so the message is sent
                        // at once.
                        long finalTime = UPLOADING_LENGTH
                                - (System.currentTimeMillis() - mAuthStartTime);
                        if (finalTime > 0) {

                            mHandler.sendEmptyMessageDelayed(3, finalTime);
                        } else {
                            mHandler.sendEmptyMessage(3);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                        Logger.d(TAG, "Auth Owner failure: " + content);
                        isAuthing = false;
                        // The overlay stays up until message 4 hides it on the main thread.
                        mHandler.sendEmptyMessage(4);
                    }

                    @Override
                    protected void onFinish() {
                        // Cleared here as well, so the back key is released whatever the outcome.
                        isAuthing = false;
                    }
                });
    }

    private void showUploading() {
        findViewById(R.id.fm_uploading).setVisibility(View.VISIBLE);
    }

    /**
     * The branch is chosen by result code, not request code: 10 is the move-in time under "data",
     * 20 a Parcelable picture under "data", 30 the estate details, and 40 the field under "data".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String dataStr = bundle.getString("data");

        if (resultCode == 10) {
            if (!TextUtils.isEmpty(dataStr)) {
                mEstateIntime = dataStr;
                mTimeTextView.setText(mEstateIntime + "年");
            }
        } else if (resultCode == 20) {
            // Only the Parcelable is kept, in mPic; the image view shows the red placeholder
            // rather than the picture.
            if (bundle.getParcelable("data") != null) {
                mPic = bundle.getParcelable("data");
                mAuthDataImg.setImageResource(R.drawable.fm_auth_btn_red);
            }
        } else if (resultCode == 30) {
            mEstate = bundle.getString("estate");
            mEstateDisplay = bundle.getString("name");
            String district = bundle.getString("district");
            String area = bundle.getString("area");
            ((TextView) findViewById(R.id.fm_community_name)).setText(mEstateDisplay);
            ((TextView) findViewById(R.id.fm_community_district)).setText(district);
            ((TextView) findViewById(R.id.fm_community_area)).setText(area);
            // Swaps the plain community text for the detailed name, district and area item.
            findViewById(R.id.fm_community_txt).setVisibility(View.GONE);
            findViewById(R.id.fm_community_item).setVisibility(View.VISIBLE);
        } else if (resultCode == 40) {
            if (!TextUtils.isEmpty(dataStr)) {
                mSkillTextView.setText(dataStr);
                mField = dataStr;
            }
        }

        // Re-checks readiness after any result, including ones that changed nothing.
        enableAuthButton();

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        if (isAuthing) {
            return;
        }
        // The back key is swallowed only while isAuthing is set.
        super.onBackPressed();
    }

    public void onClick(View v) {
        // Locked statuses make every row and the submit button inert.
        if ("1".equals(mAuthStatus) || "2".equals(mAuthStatus)) {
            return;
        }
        // Request codes 20 to 50 label each launch, but onActivityResult only reads the result
        // code.
        Intent intent = new Intent();

        if (v.getId() == R.id.fm_auth_button) {
            // Nothing happens until all required values are present. The overlay is shown before
            // the post so that touches are blocked during it.
            if (isReadyToAuth()) {
                showUploading();
                setAuthData();
            }
        } else if (v.getId() == R.id.fm_time) {
            intent.putExtra("timeData", mEstateIntime);
            intent.setClass(this, OwnerTimeSelectPopupWindow.class);
            this.startActivityForResult(intent, 20);
        } else if (v.getId() == R.id.fm_data) {
            intent.setClass(this, OwnerAuthDataSelectPopupWindow.class);
            this.startActivityForResult(intent, 30);
        } else if (v.getId() == R.id.fm_community) {
            // Passes the currently displayed community text as a CharSequence.
            intent.putExtra("communityData", mCommunityTextView.getText());
            intent.setClass(this, CommunityActivity.class);
            this.startActivityForResult(intent, 40);
        } else if (v.getId() == R.id.fm_skill) {
            intent.putExtra("skillData", mField);
            intent.setClass(this, OwnerSpecialtyActivity.class);
            this.startActivityForResult(intent, 50);
        } else if (v.getId() == R.id.fm_city) {
            Logger.d(TAG, "click city");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and initViews must run before
        // getAuthData because its callback writes to those views.
        this.setContentView(R.layout.fm_owner);
        initViews();
        getAuthData();
    }

    /**
     * Mirrors the result object of user/getverify; JsonField gives the JSON key for members whose
     * names differ from it.
     */
    public static class Result {
        public String role = "2";

        @JsonUtil.JsonField("city_id")
        public String cityId = "131";

        public String estate;

        @JsonUtil.JsonField("estate_display")
        public String estateDisplay;

        @JsonUtil.JsonField("estate_intime")
        public String estateIntime;

        public String field;

        @JsonUtil.JsonField("cert_pic")
        public String certPic;
    }

    /**
     * Response envelope; result is null-checked before use.
     */
    public static class ResultInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;

        public Result result;
    }
}
