/*
 * Tests the crop step shared by the expert and owner photo popups, for unmounted storage and for a
 * device without a crop app. pickPhoto() picks a gallery image and toggles Robolectric's activity
 * checking, so the crop start either succeeds or fails as with no matching app. It returns the
 * activity started next, or null when none was.
 */
package com.baidu.fangmi.pi.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.pi.auth.expert.ExpertAuthDataSelectPopupWindow;
import com.baidu.fangmi.pi.auth.owner.OwnerAuthDataSelectPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The crop step of the expert and owner photo pickers. */
@RunWith(FangMiTestRunner.class)
public class CropStepTest {

    /** Picks a gallery photo in the popup and returns the next activity it starts. */
    private static Intent pickPhoto(Activity popup, boolean cropApp) {
        popup.findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(popup).getNextStartedActivity();
        // With checking on, startActivity fails unless an activity resolves, so cropApp false
        // makes the crop start fail as on a device without one. Checking is switched back off at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!cropApp);
        shadowOf(popup).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        return shadowOf(popup).getNextStartedActivity();
    }

    @Test
    public void storageUnmountedOrNoCropApp_popupStaysUsable() {
        for (Class<? extends Activity> type : List.of(ExpertAuthDataSelectPopupWindow.class,
                OwnerAuthDataSelectPopupWindow.class)) {
            // Unmounted storage must still allow cropping; the popup then cannot name an output
            // file.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            Activity popup = buildActivity(type).setup().get();
            Intent crop = pickPhoto(popup, true);
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            assertNull(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)); // the bitmap comes back in the result

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // With no crop app, nothing is started, and the popup must stay open rather than
            // finish.
            assertNull(pickPhoto(popup, false)); // a device with no crop app
            assertFalse(popup.isFinishing());
        }
    }
}
