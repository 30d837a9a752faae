/*
 * Shows and edits the signed-in user's profile: avatar, name, family type, trip mode and
 * authentication role. On create it binds the views and fills the avatar and name from local
 * caches. It then posts the session tokens to the getprofile endpoint and writes the reply into
 * the views and SharedPreference. Each row opens a child activity for a result, and
 * onActivityResult updates the view and posts the changed field to editprofile. A new avatar is
 * first saved to the cache file, and mHandler uploads it when message 1 arrives; mIsResume and
 * mNeedUploadImage steer that handler.
 */
package com.baidu.fangmi.pi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.conversation.RongCloudEvent;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.MultipartRequestParams;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.pi.auth.AuthSelectPopupWindow;
import com.baidu.fangmi.pi.auth.expert.ExpertActivity;
import com.baidu.fangmi.pi.auth.owner.OwnerActivity;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;
import com.baidu.fangmi.util.Utils;
import com.baidu.sapi2.SapiAccountManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class PersonalActivity extends Activity implements View.OnClickListener {
    static final String TAG = PersonalActivity.class.getSimpleName();
    SharedPreference mSharedPreference;
    String mUserName;
    TextView mFamilyTextView;
    TextView mTripModeTextView;
    TextView mAuthText;
    Bitmap mUserImage;
    TextView mName;
    /**
     * Set true in onResume and false in onStop; the handler reads it so the cached avatar is
     * loaded only while the screen is in that window.
     */
    Boolean mIsResume;
    /**
     * Set by modifyPassImage so the next message 1 uploads rather than reloads; the handler clears
     * it, giving one upload per saved avatar.
     */
    boolean mNeedUploadImage = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_personal);
        // The preference instance must exist before initViews, which reads the cached name from
        // it, and before any response handler writes to it.
        mSharedPreference = SharedPreference.getInstance(this);
        initViews();
        initPersonalData();

    }
    /**
     * Runs on logout to drop stored preference values and the on-disk image cache.
     */
    final void clearCache() {
        mSharedPreference.clearCache();
        Utils.deleteImageCache();
    }

    /**
     * Sends the three account-manager session tokens to getprofile. On success it stores auth
     * status, role and portrait URL and fills the family and trip labels only when the values are
     * non-empty. It sets the auth label from the status and takes the server name only while
     * mUserName is still null.
     */
    private void initPersonalData() {
        Map<String, String> map = new HashMap<String, String>();
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        map.put("bduss", bduss);
        map.put("ptoken", ptoken);
        map.put("stoken", stoken);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() +"user/getprofile", new RequestParams(map), new HttpResponseHandler()  {
            @Override
            protected void onFailure(Throwable error, String content) {

            }

            @Override
            protected void onFinish() {

            }

            @Override
            protected void onSuccess(String content) {
                Logger.d(TAG, "getPersonalData------" + content);
                try {
                    // A null parse result or missing result object is skipped; any exception in
                    // parsing or view updates is printed, not rethrown.
                    ResultInfo info = JsonUtil.fromJson(content, ResultInfo.class, false);
                    if (info != null && info.result != null) {
                        mSharedPreference.setValue(SharedPreference.AUTH_STATUS, info.result.status);
                        mSharedPreference.setValue(SharedPreference.ROLE, info.result.role);
                        if (!TextUtils.isEmpty(info.result.familyType)) {
                            mFamilyTextView.setText(info.result.familyType);
                        }
                        if (!TextUtils.isEmpty(info.result.trafficMode)) {
                            mTripModeTextView.setText(info.result.trafficMode);
                        }
                        // Status "1" and "3" show the role name with the status display in
                        // full-width brackets, e.g. roleName "A" and statusDisplay "B" give
                        // "A（B）". Status "2" shows the role name alone, and any other status
                        // leaves the label as it was.
                        if ("1".equals(info.result.status)) {
                            mAuthText.setText(info.result.roleName + "（" + info.result.statusDisplay + "）");
                        } else if ("2".equals(info.result.status)) {
                            mAuthText.setText(info.result.roleName);
                        } else if ("3".equals(info.result.status)) {
                            mAuthText.setText(info.result.roleName + "（" + info.result.statusDisplay + "）");
                        }
                        mSharedPreference.setValue(SharedPreference.PORTRAIT, info.result.portraitUrl);
                        // Fetches the portrait only when no cached avatar bitmap was loaded;
                        // mHandler receives the completion and, with no upload pending, reads the
                        // file via initUserImage.
                        if (mUserImage == null) {
                            Utils.saveUserImage(info.result.portraitUrl, mHandler);
                        }
                        if (mUserName == null) {
                            mUserName = info.result.name;
                            mSharedPreference.setValue(SharedPreference.NAME, mUserName);
                            mName.setText(mUserName);
                            mName.invalidate();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the avatar from the fixed cache file temp_userimage.jpg. When the read yields null,
     * the view keeps its current image and mUserImage stays null, so the handler may try again
     * later.
     */
    final void initUserImage() {
        mUserImage = Utils.readBitmapFromFile(Constants.CACHE_PATH + "temp_userimage.jpg");
        if (mUserImage != null) {
            mAvatar.setImageBitmap(mUserImage);
        }
    }

    // Message 1 arrives once the avatar image has been written to the cache file
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // On message 1 a pending user-chosen avatar is uploaded. Otherwise the cached file is
            // shown, but only while resumed and while no bitmap is held. Other message codes are
            // ignored.
            if (msg.what == 1) {
                if (mNeedUploadImage) {
                    mNeedUploadImage = false;
                    uploadPortrait();
                } else {
                    if (mIsResume && mUserImage == null) {
                        initUserImage();
                    }
                }
            }
        }
    };

    private ImageView mAvatar;
    /**
     * Binds the views and click targets, then shows the cached avatar and name so the screen has
     * content before the profile request returns.
     */
    private void initViews(){
        mFamilyTextView = (TextView)findViewById(R.id.fm_family_txt);
        mTripModeTextView = (TextView)findViewById(R.id.fm_trip_mode_txt);
        mName = (TextView)findViewById(R.id.fm_name_txt);
        mAvatar = (ImageView)findViewById(R.id.fm_avatar_img);
        mAuthText = (TextView)findViewById(R.id.fm_auth_txt);

        findViewById(R.id.fm_avatar).setOnClickListener(this);
        findViewById(R.id.fm_name).setOnClickListener(this);
        findViewById(R.id.fm_family).setOnClickListener(this);
        findViewById(R.id.fm_trip_mode).setOnClickListener(this);
        findViewById(R.id.fm_auth).setOnClickListener(this);
        findViewById(R.id.fm_exit).setOnClickListener(this);

        findViewById(R.id.fm_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initUserImage();
        mUserName = mSharedPreference.getValue(SharedPreference.NAME, "");
        // An empty stored name leaves the layout's default text in place.
        if (!TextUtils.isEmpty(mUserName)) {
            mName.setText(mUserName);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        if (v.getId() == R.id.fm_avatar) {
            intent.setClass(this, AvatarActivity.class);
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.fm_name) {
            intent.setClass(this, NameActivity.class);
            startActivityForResult(intent, 20);
        } else if (v.getId() == R.id.fm_family) {
            // The current label text is handed to the picker as its starting value.
            intent.putExtra("familyData", mFamilyTextView.getText());
            intent.setClass(this, FamilySelectPopupWindow.class);
            startActivityForResult(intent, 30);
        } else if (v.getId() == R.id.fm_trip_mode) {
            intent.putExtra("tripModeData", mTripModeTextView.getText());
            intent.setClass(this, TripModeSelectPopupWindow.class);
            startActivityForResult(intent, 40);
        } else if (v.getId() == R.id.fm_auth) {
            // Status "1" or "2" opens the expert screen for role "1" and the owner screen for role
            // "2". Any other role does nothing. Any other status, including the empty default,
            // opens the role picker.
            String status = mSharedPreference.getValue(SharedPreference.AUTH_STATUS, "");
            String role = mSharedPreference.getValue(SharedPreference.ROLE, "");
            if ("1".equals(status) || "2".equals(status)) {
                if ("1".equals(role)) {
                    intent.setClass(this, ExpertActivity.class);
                    startActivityForResult(intent, 50);
                } else if ("2".equals(role)) {
                    intent.setClass(this, OwnerActivity.class);
                    startActivityForResult(intent, 50);
                }
            } else {
                intent.setClass(this, AuthSelectPopupWindow.class);
                startActivityForResult(intent, 50);
            }
        } else if (v.getId() == R.id.fm_exit) {
            showExitDialog();
        }
    }

    /**
     * Starts writing the bitmap to the same cache file initUserImage reads and flags the next
     * message 1 to call uploadPortrait.
     */
    private void modifyPassImage(Bitmap bitmap) {
        Utils.saveImageByBitmap(bitmap, Constants.CACHE_PATH + "temp_userimage.jpg", mHandler);
        mNeedUploadImage = true;
    }

    /**
     * Adds the session tokens to the caller's map, so that map is modified, and posts it to
     * editprofile. The reply is only logged and failures are ignored, so views and preferences the
     * caller already changed are not rolled back.
     */
    private void setPersonalData(Map<String, String> map) {
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        map.put("bduss", bduss);
        map.put("ptoken", ptoken);
        map.put("stoken", stoken);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() +"user/editprofile", new RequestParams(map), new HttpResponseHandler()  {
            @Override
            protected void onFailure(Throwable error, String content) {

            }

            @Override
            protected void onFinish() {

            }

            @Override
            protected void onSuccess(String content) {
                Logger.d(TAG, "setPersonalData------" + content);
            }
        });
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle("确认退出吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout and cache clearing are skipped when Constants.MONKEY is set or no
                        // user is logged in; the activity finishes in every case.
                        if (!Constants.MONKEY && SapiAccountManager.getInstance().isLogin()) {
                            SapiAccountManager.getInstance().logout();
                            mSharedPreference.setValue(SharedPreference.LOGINSTATE, false);
                            clearCache();
                        }
                        PersonalActivity.this.finish();
                    }
                })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }
                ).show();
    }

    /**
     * Posts the cached avatar as multipart field "headportrait" together with tokens read from
     * SharedPreference; when a token is absent, its key name is sent as the default. A
     * FileNotFoundException is printed and the request still goes out. On success the new name and
     * portrait URL go to RongCloudEvent, and the portrait URL is stored.
     */
    final void uploadPortrait() {
        Map<String, String> map = new HashMap<String, String>();
        String bduss = mSharedPreference.getValue(SharedPreference.BDUSS, "bduss");
        String ptoken = mSharedPreference.getValue(SharedPreference.PTOKEN, "ptoken");
        String stoken = mSharedPreference.getValue(SharedPreference.STOKEN, "stoken");
        map.put("bduss", bduss);
        map.put("ptoken", ptoken);
        map.put("stoken", stoken);
        MultipartRequestParams params = new MultipartRequestParams(map);
        try {
            params.put("headportrait", new File(Constants.CACHE_PATH, "temp_userimage.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() + "user/editprofile", params, new HttpResponseHandler()  {
            @Override
            protected void onFailure(Throwable error, String content) {

            }

            @Override
            protected void onFinish() {

            }

            @Override
            protected void onSuccess(String content) {
                Logger.d(TAG, "uploadPortrait onSuccess: " + content);
                try {
                    ResultInfo info = JsonUtil.fromJson(content, ResultInfo.class, false);
                    if (info != null && info.result != null) {
                        RongCloudEvent.getInstance().setUserInfo(info.result.rcUid, info.result.name, info.result.portraitUrl);
                        mSharedPreference.setValue(SharedPreference.PORTRAIT, info.result.portraitUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * JSON model of the profile's result object. Annotated fields take the snake_case key, e.g.
     * "family_type" fills familyType; unannotated fields use their own name.
     */
    public static class Result {
        public String name;
        public String sex;
        public String description;
        public String estate;

        @JsonUtil.JsonField("estate_display")
        public String estateDisplay;

        @JsonUtil.JsonField("family_type")
        public String familyType;

        @JsonUtil.JsonField("traffic_mode")
        public String trafficMode;

        @JsonUtil.JsonField("headportrait_url")
        public String portraitUrl;

        public String status;

        @JsonUtil.JsonField("deny_reason")
        public String denyReason;

        public String role;

        @JsonUtil.JsonField("role_name")
        public String roleName;

        @JsonUtil.JsonField("status_display")
        public String statusDisplay;

        @JsonUtil.JsonField("rc_uid")
        public String rcUid;
    }
    /**
     * Reply wrapper parsed by both the getprofile and the upload success handlers.
     */
    public static class ResultInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;
        public Result result;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no Intent or no extras is dropped entirely, and super is not called for
        // it.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Result codes 10 (avatar bitmap), 20 (name), 30 (family type) and 40 (trip mode)
                // read extra "data". Codes 50 and 60 set status "1" with role "1" or "2" locally
                // and send no request.
                if (resultCode == 10) {
                    Bitmap photo = bundle.getParcelable("data");
                    // The returned bitmap is shown at once but not kept in mUserImage, so
                    // onDestroy does not recycle it.
                    BitmapDrawable avatar = new BitmapDrawable(photo);
                    ((ImageView) findViewById(R.id.fm_avatar_img)).setImageDrawable(avatar);
                    modifyPassImage(photo);
                } else if (resultCode == 20) {
                    // The name is cached locally before the server call, so it survives even if
                    // editprofile fails.
                    mUserName = bundle.getString("data");
                    ((TextView) findViewById(R.id.fm_name_txt)).setText(mUserName);
                    mSharedPreference.setValue(SharedPreference.NAME, mUserName);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", mUserName);
                    setPersonalData(map);
                } else if (resultCode == 30) {
                    String family = bundle.getString("data");
                    ((TextView) findViewById(R.id.fm_family_txt)).setText(family);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("family_type", family);
                    setPersonalData(map);
                } else if (resultCode == 40) {
                    String tripMode = bundle.getString("data");
                    ((TextView) findViewById(R.id.fm_trip_mode_txt)).setText(tripMode);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("traffic_mode", tripMode);
                    setPersonalData(map);
                } else if (resultCode == 50) {
                    mAuthText.setText("业内专家（认证中）");
                    mSharedPreference.setValue(SharedPreference.AUTH_STATUS, "1");
                    mSharedPreference.setValue(SharedPreference.ROLE, "1");
                } else if (resultCode == 60) {
                    mAuthText.setText("热心业主（认证中）");
                    mSharedPreference.setValue(SharedPreference.AUTH_STATUS, "1");
                    mSharedPreference.setValue(SharedPreference.ROLE, "2");
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the avatar's pixel memory; nulling the field keeps later code from touching a
        // recycled bitmap.
        if (mUserImage != null) {
            mUserImage.recycle();
            mUserImage = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        mIsResume = true;
    }
    @Override
    protected void onStop() {
        super.onStop();
        mIsResume = false;
    }
}
