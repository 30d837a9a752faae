/*
 * Runs the full expert verification flow: area, years, specialties, reason and a cropped
 * certificate photo are picked on child screens. The screens' limits and empty checks are verified
 * through toasts. After submission the profile shows a pending status, and reopening gives a
 * read-only form filled from the server. A second test checks that deselecting one of two
 * specialty picks survives a redraw. The AuthFlow helpers pair each started child screen with its
 * returned result.
 */
package com.baidu.fangmi.pi.auth.expert;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.fangmi.pi.PersonalActivity;
import com.baidu.fangmi.pi.auth.AuthSelectPopupWindow;
import com.baidu.fangmi.util.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.baidu.fangmi.pi.auth.AuthFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class ExpertActivityTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void expertVerification_submitsThenReopensReadOnly() throws Exception {
        PersonalActivity personal = profile("xiaoming");
        AuthSelectPopupWindow select = open(personal, R.id.fm_auth, AuthSelectPopupWindow.class);
        ExpertActivity expert = open(select, R.id.btn_expert, ExpertActivity.class);
        View button = expert.findViewById(R.id.fm_auth_button);

        AreaActivity area = open(expert, R.id.fm_area, AreaActivity.class);
        area.findViewById(R.id.fm_finish_btn).performClick();
        // Finishing with nothing chosen shows the empty-area toast and keeps the screen open.
        assertEquals(area.getString(R.string.communitynull), ShadowToast.getTextOfLatestToast());
        tapCells(area, "东城区", "朝阳区", "海淀区", "西城区");
        // The fourth tap is refused with a toast, so only three areas are kept.
        assertEquals("最多只能选择3个", ShadowToast.getTextOfLatestToast());
        area.findViewById(R.id.fm_finish_btn).performClick();
        close(expert, area);

        ExpertTimeSelectPopupWindow time = open(expert, R.id.fm_time, ExpertTimeSelectPopupWindow.class);
        pickYear(time, 3);
        close(expert, time);

        ExpertSpecialtyActivity skills = open(expert, R.id.fm_skill, ExpertSpecialtyActivity.class);
        skills.findViewById(R.id.fm_finish_btn).performClick();
        assertEquals(skills.getString(R.string.skillnull), ShadowToast.getTextOfLatestToast());
        tapCells(skills, "学区房", "新房", "二手房");
        // The third specialty is refused with a toast, keeping two.
        assertEquals("最多只能选择2个", ShadowToast.getTextOfLatestToast());
        skills.findViewById(R.id.fm_finish_btn).performClick();
        close(expert, skills);

        ReasonActivity reason = open(expert, R.id.fm_reason, ReasonActivity.class);
        ((EditText) reason.findViewById(R.id.fm_reason_input)).setText("熟".repeat(35));
        reason.findViewById(R.id.fm_finish_btn).performClick();
        close(expert, reason);
        // The submit button stays un-red while the photo is missing, so all fields are needed
        // before it turns red.
        assertFalse(isRed(button));
        ExpertAuthDataSelectPopupWindow photo = open(expert, R.id.fm_data, ExpertAuthDataSelectPopupWindow.class);
        photo.findViewById(R.id.btn_pick_photo).performClick();
        Intent gallery = shadowOf(photo).getNextStartedActivity();
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        answerCrop(photo);
        close(expert, photo);
        // After the cropped photo comes back, every field is filled and the button turns red.
        assertTrue(isRed(button));

        button.performClick();
        // The uploading view shows at once; the screen only finishes after the server answers.
        assertEquals(View.VISIBLE, expert.findViewById(R.id.fm_uploading).getVisibility());
        waitForClose(expert);
        close(select, expert);
        close(personal, select);
        // The screen, the select popup and the profile each hand their results up in turn, so the
        // profile shows the pending status.
        assertEquals("业内专家（认证中）", text(personal, R.id.fm_auth_txt));

        // Reopened in review: read-only, filled from the server, the certificate downloaded.
        File cert = new File(Constants.CACHE_PATH, "temp_auth.jpg");
        // The cached certificate is deleted first so that waiting for the file proves it was
        // downloaded again.
        assertTrue(cert.delete());
        ExpertActivity shown = open(personal, R.id.fm_auth, ExpertActivity.class);
        ServerRule.waitFor(cert::isFile);
        assertEquals("东城区,朝阳区,海淀区", text(shown, R.id.fm_area_txt));
        // The wheel index 3 picked earlier comes back from the server as three years.
        assertEquals("3年", text(shown, R.id.fm_time_txt));
        assertEquals("熟".repeat(30), text(shown, R.id.fm_reason_txt));
        assertEquals("学区房,新房", text(shown, R.id.fm_skill_txt));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.fm_auth_button).getVisibility());
        shown.findViewById(R.id.fm_area).performClick();
        // A read-only form starts nothing when a row is tapped.
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    /** Slots [null, B] after deselecting the first of two picks. */
    @Test
    public void specialties_deselectFirstOfTwo_redrawKeepsSecondOnce() throws Exception {
        ServerRule.signIn("xiaoming");
        ExpertActivity expert = Robolectric.buildActivity(ExpertActivity.class).setup().get();
        expert.findViewById(R.id.fm_skill).performClick();
        ActivityController<ExpertSpecialtyActivity> skills = Robolectric.buildActivity(
                ExpertSpecialtyActivity.class, shadowOf(expert).getNextStartedActivity()).setup();
        tapCells(skills.get(), "学区房", "新房", "学区房");
        // Pausing and resuming redraws the grid, which must not lose or double the remaining pick.
        skills.pause().resume();
        assertEquals(true, cell(skills.get(), "新房").getTag(R.id.is_choice));
        skills.get().findViewById(R.id.fm_finish_btn).performClick();
        // The result holds only the second pick, once.
        assertEquals("新房", shadowOf(skills.get()).getResultIntent().getStringExtra("data"));
    }
}
