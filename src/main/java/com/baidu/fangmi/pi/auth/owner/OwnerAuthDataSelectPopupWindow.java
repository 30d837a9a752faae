/*
 * Offers two ways to supply the certificate picture: take a photo with the camera, requesting the
 * camera permission first when Utils.isM() reports it missing, or pick one from the gallery. Both
 * routes then go to the system crop activity. Request codes chain the steps: 11 is the capture
 * into CACHE_PATH/temp_auth.jpg, 12 the gallery pick and 13 the crop. The crop's extras and data
 * are copied onto the launching intent and returned with result code 20. The cancel button, a
 * touch on the pop layout or elsewhere, or a denied permission finishes without a result.
 */
package com.baidu.fangmi.pi.auth.owner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.fangmi.PermissionsChecker;
import com.baidu.fangmi.R;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 业主认证选择证件照方式页面
 * 
 */
@SuppressLint("NewApi")
public class OwnerAuthDataSelectPopupWindow extends Activity implements OnClickListener {

    private TextView mTakePhotoButton;
    private TextView mPickPhotoButton;
    private TextView mCancelButton;
    private RelativeLayout mLayout;

    private Intent mIntent;

    private PermissionsChecker mPermissionsChecker;

    /** 检查创建目录 */
    private void checkAndCreateDir() {
        // Makes sure CACHE_PATH exists before the camera or crop writes temp_auth.jpg; onClick
        // calls this before any action.
        File dir = new File(Constants.CACHE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private File getTempFile() {
        File file = null;
        // Returns null when external storage is not mounted, which makes getTempUri return null as
        // the crop's EXTRA_OUTPUT.
        if (isSDCARDMounted()) {
            file = new File(Constants.CACHE_PATH, "temp_auth.jpg");
            try {
                // createNewFile returns false, without throwing, when the file already exists, so
                // an earlier picture is reused as the target.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    private Uri getTempUri() {
        File file = getTempFile();
        return file == null ? null : Uri.fromFile(file);
    }

    private boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    private void startCaptureActivity() {
        try {
            // 立即调出摄像头。。
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // 创建存放文件的路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Constants.CACHE_PATH, "temp_auth.jpg")));
            startActivityForResult(intent, 11);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于判断图片文件是否存在
     */
    public boolean fileIsExists() {

        try {
            // Builds the path by string concatenation, so it matches the File(dir, name) paths
            // used elsewhere only when CACHE_PATH ends with a separator.
            File f = new File(Constants.CACHE_PATH + "temp_auth.jpg");
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {

            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 11:
            // Any result other than cancelled goes on to the crop, even if the camera wrote
            // nothing.
            if (resultCode != RESULT_CANCELED) {

                startPhotoZoom(
                        Uri.fromFile(new File(Constants.CACHE_PATH, "temp_auth.jpg")));
            }
            break;
        case 12:
            if (resultCode != RESULT_CANCELED && intent != null) {
                if (intent != null) {
                    startPhotoZoom(intent.getData());
                }
            }
            break;
        case 13:
            // A null intent leaves the chooser open without setting a result.
            if (intent != null) {
                if (intent.getExtras() != null) {

                    // With return-data set, the cropped bitmap is expected under the "data" extra,
                    // which OwnerActivity reads as a Parcelable for result code 20.
                    mIntent.putExtras(intent.getExtras());
                }
                if (intent.getData() != null) {

                    mIntent.setData(intent.getData());
                }
                this.setResult(20, mIntent);
                finish();
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        checkAndCreateDir();
        switch (v.getId()) {
        case R.id.btn_take_photo:
            // The runtime check runs only when Utils.isM() is true; request code 1 is answered in
            // onRequestPermissionsResult.
            if (Utils.isM()
                    && mPermissionsChecker.lacksPermissions(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
                        1);
            } else {
                startCaptureActivity();
            }

            break;

        case R.id.btn_pick_photo:
            try {
                startActivityForResult(
                        new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        12);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            break;
        case R.id.btn_cancel:
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_select_pic_dialog);
        mIntent = this.getIntent();
        mTakePhotoButton = (TextView) findViewById(R.id.btn_take_photo);
        mPickPhotoButton = (TextView) findViewById(R.id.btn_pick_photo);
        mCancelButton = (TextView) findViewById(R.id.btn_cancel);
        mLayout = (RelativeLayout) findViewById(R.id.pop_layout);
        mLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

            }
        });

        mLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });

        mCancelButton.setOnClickListener(this);
        mPickPhotoButton.setOnClickListener(this);
        mTakePhotoButton.setOnClickListener(this);

        mPermissionsChecker = new PermissionsChecker(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // If any requested permission is still missing, the chooser closes.
                if (!mPermissionsChecker.lacksPermissions(permissions)) {
                    startCaptureActivity();
                } else {
                    finish();
                }

                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not consumed by a child view closes the chooser.
        finish();
        return true;
    }

    /**
     * 裁剪图片方法实现
     * 
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {

        // Asks for a square 1:1 crop scaled to 300×300 pixels. The result is returned as data and
        // also written to the temp file, then handled as request 13. Without a crop activity, the
        // exception is only printed and the chooser stays open.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("circleCrop", true);
        try {
            startActivityForResult(intent, 13);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
