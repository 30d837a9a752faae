/*
 * Drives the owner verification form from the profile screen to submission, opening and closing
 * each pop-up screen with the AuthFlow helpers to fill in the years, community, specialties and
 * certificate photo. The first upload is made to fail by moving the cropped picture aside. Once
 * the picture is back, the second submit closes the owner screen and then the selector, and only
 * after that does the profile show the in-review label.
 */
package com.baidu.fangmi.pi.auth.owner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.fangmi.pi.PersonalActivity;
import com.baidu.fangmi.pi.auth.AuthSelectPopupWindow;
import com.baidu.fangmi.util.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.baidu.fangmi.pi.auth.AuthFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class OwnerActivityTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void ownerVerification_failedUploadStays_thenSubmits() throws Exception {
        // Granted before any screen opens, so the take-photo step below runs with CAMERA already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PersonalActivity personal = profile("xiaohong");
        AuthSelectPopupWindow select = open(personal, R.id.fm_auth, AuthSelectPopupWindow.class);
        OwnerActivity owner = open(select, R.id.btn_owner, OwnerActivity.class);
        View button = owner.findViewById(R.id.fm_auth_button);

        OwnerTimeSelectPopupWindow time = open(owner, R.id.fm_time, OwnerTimeSelectPopupWindow.class);
        pickYear(time, 2);
        close(owner, time);
        // pickYear chose index 2, so the label reads Constants.OWNER_TIME[2] followed by 年.
        assertEquals(Constants.OWNER_TIME[2] + "年", text(owner, R.id.fm_time_txt));

        CommunityActivity community = open(owner, R.id.fm_community, CommunityActivity.class);
        ((EditText) community.findViewById(R.id.fm_community_input)).setText("嘉园");
        ListView list = community.findViewById(R.id.fm_community_listview);
        // The search results arrive asynchronously; once two rows are shown, position 1, the
        // second row, is picked.
        ServerRule.waitFor(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        close(owner, community);
        assertEquals("五道口嘉园", text(owner, R.id.fm_community_name));
        assertEquals("海淀区", text(owner, R.id.fm_community_district));

        OwnerSpecialtyActivity skills = open(owner, R.id.fm_skill, OwnerSpecialtyActivity.class);
        tapCells(skills, "小区环境", "物业服务", "周边配套", "学区", "交通出行", "停车");
        // The sixth tap is refused with the limit toast; the label below keeps the first five in
        // tap order, joined by commas.
        assertEquals("最多只能选择5个", ShadowToast.getTextOfLatestToast());
        skills.findViewById(R.id.fm_finish_btn).performClick();
        close(owner, skills);
        assertEquals("小区环境,物业服务,周边配套,学区,交通出行", text(owner, R.id.fm_skill_txt));
        // Still false with every field but the photo filled in; it turns true only after the photo
        // step.
        assertFalse(isRed(button));

        OwnerAuthDataSelectPopupWindow photo = open(owner, R.id.fm_data, OwnerAuthDataSelectPopupWindow.class);
        photo.findViewById(R.id.btn_take_photo).performClick();
        Intent camera = shadowOf(photo).getNextStartedActivity();
        writeJpeg(camera);
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        answerCrop(photo);
        close(owner, photo);
        assertTrue(isRed(button));

        // The upload fails (the picture part is missing): auth_failed, and the form stays.
        File cert = new File(Constants.CACHE_PATH, "temp_auth.jpg");
        File kept = new File(cert + ".kept");
        // renameTo returns false when the file is missing, so this also proves the photo step left
        // temp_auth.jpg in the cache.
        assertTrue(cert.renameTo(kept));
        button.performClick();
        ServerRule.waitFor(() -> owner.getString(R.string.auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, owner.findViewById(R.id.fm_uploading).getVisibility());
        // A hidden progress view and an activity that is not finishing mean the form stays open
        // for another try.
        assertFalse(owner.isFinishing());

        assertTrue(kept.renameTo(cert));
        button.performClick();
        waitForClose(owner);
        close(select, owner);
        close(personal, select);
        assertEquals("热心业主（认证中）", text(personal, R.id.fm_auth_txt));
    }
}
