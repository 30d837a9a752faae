/*
 * Runs as a popup-style activity that lets the user take a photo or pick one from the gallery,
 * then crops it and returns the crop to the caller. The camera path writes to temp_avatar.jpg in
 * Constants.CACHE_PATH under request code 1, and the gallery path uses request code 2. Both feed
 * startPhotoZoom, which launches the crop under request code 3. The crop's extras and data are
 * copied into the launching intent and sent back before the activity finishes. Touches outside the
 * buttons close the popup.
 */
package com.baidu.fangmi.pi;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.fangmi.PermissionsChecker;
import com.baidu.fangmi.R;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * 从相册？拍照？
 */
@SuppressLint("NewApi")
public class PicSelectPopupWindow extends Activity implements View.OnClickListener {

    /**
     * Holds the intent that launched this activity; onCreate assigns it, and the crop result is
     * merged into it, so the caller gets back its own intent plus the crop data.
     */
    private Intent mIntent;
    private PermissionsChecker mPermissionsChecker;

    private TextView mTakePhotoButton;

    private TextView mPickPhotoButton;

    private TextView mCancelButton;

    private RelativeLayout mLayout;

    /**
     * Creates Constants.CACHE_PATH, along with any missing parents, before a capture or crop
     * writes temp_avatar.jpg there; onClick calls it on every button tap.
     */
    private void checkAndCreateDir() {
        File picTemppath = new File(Constants.CACHE_PATH);
        if (!picTemppath.exists()) {
            picTemppath.mkdirs();
        }
    }

    /**
     * 临时的保存裁剪图片的文件
     */
    private File getTempFile() {
        // A file is made only while external storage is mounted. createNewFile leaves an existing
        // file alone, and an IOException is only printed, so the File is still returned even if
        // creation failed.
        if (isSDCARDMounted()) {
            File f = new File(Constants.CACHE_PATH, "temp_avatar.jpg");
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return f;
        } else {
            return null;
        }
    }

    private Uri getTempUri() {
        File file = getTempFile();
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * 判断sdcard是否被挂载
     */
    private boolean isSDCARDMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void startCaptureActivity() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // 下面这句指定调用相机拍照后的照片存储的路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Constants.CACHE_PATH, "temp_avatar.jpg")));
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks for temp_auth.jpg at Constants.CACHE_PATH with the name appended directly; any
     * exception during the check counts as absent.
     */
    public boolean fileIsExists() {
        boolean res;
        try {
            File f = new File(Constants.CACHE_PATH + "temp_auth.jpg");
            if (!f.exists()) {
                res = false;
            } else {
                res = true;
            }
        } catch (Exception e) {
            res = false;
        }

        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 1:
                // The photo is read back from the same fixed path that startCaptureActivity handed
                // to the camera as EXTRA_OUTPUT, not from the returned intent.
                String filePath = Constants.CACHE_PATH + "temp_avatar.jpg";
                File file = new File(filePath);
                // A cancelled capture leaves the popup open without cropping.
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                startPhotoZoom(Uri.fromFile(file)); // 需要将它Uri类型
                break;

            case 2:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                // The chosen image arrives as the intent's data URI; with no intent, nothing is
                // cropped and the popup stays open.
                if (data != null) {
                    Uri uriPhoto = data.getData();

                    startPhotoZoom(uriPhoto); // 开始对图像进行裁剪处理
                }
                break;
            case 3:
                // A crop with no returned intent leaves the popup open; otherwise any extras and
                // data URI the crop returns are copied into mIntent before it goes back to the
                // caller.
                if (data == null) {
                    return;
                }
                if (data.getExtras() != null) {
                    mIntent.putExtras(data.getExtras());
                }
                if (data.getData() != null) {
                    mIntent.setData(data.getData());
                }
                // The result code is RESULT_CANCELED. A plain finish() in this class returns that
                // code with no data, so only the data separates a crop from a dismiss.
                setResult(RESULT_CANCELED, mIntent);
                finish();
                break;

            default:
                break;

        }
    }

    @Override
    public void onClick(View v) {

        checkAndCreateDir();

        switch (v.getId()) {
            case R.id.btn_take_photo:
                // When Utils.isM() is true the camera permission is checked at run time. If it is
                // missing, request code 1 routes the user's answer to onRequestPermissionsResult,
                // which starts the capture or closes the popup; otherwise the camera opens
                // directly.
                if (Utils.isM()) {
                    if (mPermissionsChecker.lacksPermissions(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(PicSelectPopupWindow.this,
                                new String[] {
                                        Manifest.permission.CAMERA
                                },
                                1);
                    } else {
                        startCaptureActivity();
                     }
                } else {
                    startCaptureActivity();
                }
                break;
            case R.id.btn_pick_photo:
                try {
                    startActivityForResult(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_cancel:
                finish();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_select_pic_dialog);
        mIntent = getIntent();
        mTakePhotoButton = (TextView) findViewById(R.id.btn_take_photo);
        mPickPhotoButton = (TextView) findViewById(R.id.btn_pick_photo);
        mCancelButton = (TextView) findViewById(R.id.btn_cancel);
        mLayout = (RelativeLayout) findViewById(R.id.pop_layout);

        // This click listener does nothing; the touch listener below returns true on every event,
        // so any touch reaching the layout finishes the activity instead.
        mLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        mLayout.setOnTouchListener(new View.OnTouchListener() {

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
                // Capture starts only if the checker reports no requested permission missing after
                // the user answered; otherwise the popup closes with the default cancelled result.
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
        // Touches that reach the activity itself, rather than a view that consumed them, close the
        // popup.
        finish();
        return true;
    }

    /**
     * Builds a crop request for a square 1:1 region scaled to 50×50 pixels and saved as JPEG.
     * return-data asks for the image in the result's extras, and EXTRA_OUTPUT points at
     * temp_avatar.jpg through getTempUri, which is null when storage is unmounted. The result
     * comes back under request code 3; if no crop activity is installed, the exception is only
     * logged and the popup stays open.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true是设置在开启的Intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 50);
        intent.putExtra("outputY", 50);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        try {
            startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
