/*
 * Presents a photo-source chooser as an activity and runs the chosen image through a square crop
 * before handing it back to the caller. Taking a photo launches the camera with request 11, which
 * writes to temp_auth.jpg under Constants.CACHE_PATH. Picking launches the gallery with request
 * 12. Either result goes to startPhotoZoom, which launches the crop screen with request 13. The
 * crop result's extras and data are copied onto the launching intent and returned with result code
 * 40. Cancel, a touch outside the buttons, or a denied camera permission closes the window without
 * a result.
 */
package com.baidu.fangmi.pi.auth.expert;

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

@SuppressLint("NewApi")
public class ExpertAuthDataSelectPopupWindow extends Activity implements
        View.OnClickListener {
    private PermissionsChecker mPermissionsChecker;
    private Intent mIntent;
    private TextView mTakePhotoButton, mPickPhotoButton, mCancelButton;
    private RelativeLayout mLayout;

    /**
     * Creates the cache directory that the camera and crop outputs are written into. The result of
     * mkdirs is not checked.
     */
    private void checkAndCreateDir() {
        File dir = new File(Constants.CACHE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Returns the temp_auth.jpg file used as the crop output, or null when external storage is not
     * mounted. The file is created if missing, and an IOException is only printed, so the file is
     * still returned.
     */
    private File getTempFile() {
        File file = null;
        if (isSDCARDMounted()) {
            file = new File(Constants.CACHE_PATH, "temp_auth.jpg");
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Wraps getTempFile as a file URI, passing null through when storage is unmounted.
     */
    private Uri getTempUri() {
        File file = getTempFile();
        return file == null ? null : Uri.fromFile(file);
    }

    private boolean isSDCARDMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Tells the camera to save its full image at the same temp_auth.jpg path that onActivityResult
     * reads for request 11, so the two paths must stay in step. Any failure to start is printed,
     * and the window stays open.
     */
    private void startCaptureActivity() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constants.CACHE_PATH, "temp_auth.jpg")));
            startActivityForResult(intent, 11);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a 1:1 crop scaled to 300x300 and saved as JPEG. The crop is requested both in the
     * result extras (return-data) and in the temp file, and the result arrives as request 13.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("circleCrop", true);
        try {
            startActivityForResult(intent, 13);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports whether the temp image exists at CACHE_PATH directly followed by the file name. Any
     * exception counts as absent.
     */
    public boolean fileIsExists() {
        try {
            File f = new File(Constants.CACHE_PATH + "temp_auth.jpg");
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Routes the three request codes: 11 and 12 both lead into cropping, and 13 hands the crop
     * back to the caller.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 11:
                // The returned intent is not used here; the image is read from the file the camera
                // was told to write.
                if (resultCode != RESULT_CANCELED) {
                    Uri uri = Uri.fromFile(new File(Constants.CACHE_PATH, "temp_auth.jpg"));
                    startPhotoZoom(uri);
                }
                break;
            case 12:
                // The gallery reports the chosen image only as the data URI, so a null intent is
                // skipped.
                if (resultCode != RESULT_CANCELED && intent != null) {
                    Uri uri = intent.getData();
                    startPhotoZoom(uri);
                }
                break;
            case 13:

                // Merges the crop output into mIntent, the intent this activity was started with,
                // so the caller's own extras travel back alongside the crop. A null intent leaves
                // the window open.
                if (intent != null) {
                    if (intent.getExtras() != null)
                        mIntent.putExtras(intent.getExtras());
                    if (intent.getData() != null)
                        mIntent.setData(intent.getData());
                    setResult(40, mIntent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Runs before every button, so the directory exists before the camera is asked to write
        // there.
        checkAndCreateDir();
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_take_photo:
                // Camera permission is requested at run time only when Utils.isM() holds. The
                // answer returns in onRequestPermissionsResult with request code 1.
                if (Utils.isM()) {
                    if (mPermissionsChecker.lacksPermissions(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        startCaptureActivity();
                    }
                } else {
                    startCaptureActivity();
                }
                break;
            case R.id.btn_pick_photo:
                try {
                    startActivityForResult(new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            12);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * A touch that reaches the activity itself, outside its views, dismisses it like cancel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_select_pic_dialog);
        // Kept so the crop result can be returned on the caller's intent with its original extras.
        mIntent = getIntent();
        mTakePhotoButton = (TextView) this.findViewById(R.id.btn_take_photo);
        mPickPhotoButton = (TextView) this.findViewById(R.id.btn_pick_photo);
        mCancelButton = (TextView) this.findViewById(R.id.btn_cancel);
        mLayout = (RelativeLayout) this.findViewById(R.id.pop_layout);
        // A touch on pop_layout that no child consumes closes the window.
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



    /**
     * Request code 1 is the one used for the camera request in onClick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Capture starts only if every permission in the request is now held; otherwise
                // the window closes without a result.
                if (!mPermissionsChecker.lacksPermissions(permissions)) {
                    startCaptureActivity();
                } else
                    finish();
            }
        }
    }
}
