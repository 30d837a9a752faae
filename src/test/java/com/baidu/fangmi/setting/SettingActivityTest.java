/*
 * Tests the settings screen, which loads the consultation hours, the SMS switch and the
 * new-version mark from ServerRule's server once it is resumed, and sends the options back when it
 * is paused. openSettings and text are package-private so that AboutActivityTest reaches the
 * screens the same way. openSettings stops at create so that each test can prepare views or server
 * data before the load. The stored options are read back over HTTP through options.
 */
package com.baidu.fangmi.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.sapi2.SapiAccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

@RunWith(FangMiTestRunner.class)
public class SettingActivityTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /** Signs in and taps 设置 in the start screen's menu; the screen is created, not yet resumed. */
    static ActivityController<SettingActivity> openSettings() {
        ServerRule.signIn("chenjing");
        FangMiActivity main = Robolectric.buildActivity(FangMiActivity.class).setup().get();
        main.findViewById(R.id.fm_setting).performClick();
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).create();
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException for a view that is not a TextView and NullPointerException for
        // an id not on the screen.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void open_showsVersionOptionsAndNewVersionMark() throws Exception {
        ActivityController<SettingActivity> c = openSettings();
        SettingActivity s = c.get();
        View sms = s.findViewById(R.id.switchid);
        // Cleared before resume, so a later wasInvalidated reports a redraw caused by the loaded
        // options, not one from creation.
        shadowOf(sms).clearWasInvalidated();
        c.start().resume().visible();
        ServerRule.waitFor(() -> s.findViewById(R.id.newtip).getVisibility() == View.VISIBLE
                && text(s, R.id.choicetime).equals("9:00-21:00"));
        assertEquals("V1.0.0", text(s, R.id.version));
        assertTrue(shadowOf(sms).wasInvalidated()); // is_sms=1 redraws the switch on

        s.findViewById(R.id.comment).performClick();
        Intent market = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.baidu.searchbox", market.getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newVersionMark_comparesVersionPartsAsNumbers() throws Exception {
        // Reaches the server's private updates list, where entry 0 holds the offered version at
        // index 2; renaming the field gives NoSuchFieldException here.
        Field updates = serverRule.server.getClass().getDeclaredField("updates");
        updates.setAccessible(true);
        ((List<String[]>) updates.get(serverRule.server)).get(0)[2] = "1.10.0";
        Context app = RuntimeEnvironment.getApplication();
        // The offered version is 1.10.0 and the installed one is 1.9.0. Compared as strings, '1' <
        // '9' at the third character and the mark would stay hidden; compared as numbers, 10 > 9,
        // so it must show.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        ActivityController<SettingActivity> c = openSettings().start().resume().visible();
        ServerRule.waitFor(() -> c.get().findViewById(R.id.newtip).getVisibility() == View.VISIBLE);
    }

    @Test
    public void smsOffAndHours_startAfterEndRefused_uploadedOnPause() throws Exception {
        ActivityController<SettingActivity> c = openSettings().start().resume().visible();
        SettingActivity s = c.get();
        ServerRule.waitFor(() -> text(s, R.id.choicetime).equals("9:00-21:00"));
        // An ACTION_UP at (1, 1) goes through the switch's touch handling rather than
        // performClick. Turning SMS off asks first, and the positive button confirms.
        s.findViewById(R.id.switchid).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog dialog = getLatestAlertDialog();
        assertEquals(s.getString(R.string.pushmessage), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        pickBegin(s, 22); // 22:00-21:00: the dialog, nothing changed; 取消 keeps SMS off
        dialog = getLatestAlertDialog();
        assertEquals("开始时间必须小于结束时间", shadowOf(dialog).getMessage());
        assertEquals("9:00-21:00", text(s, R.id.choicetime));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pickBegin(s, 10);
        assertEquals("10:00-21:00", text(s, R.id.choicetime));

        c.pause();
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        // The upload after pause is asynchronous, so the test waits until the server's options
        // show the new start hour; the match relies on the server writing JSON without spaces.
        ServerRule.waitFor(() -> options(bduss).contains("\"consult_start_time\":\"10:00\""));
        assertTrue(options(bduss).contains("\"is_sms\":0"));
    }

    @Test
    public void optionsNotLoaded_leavingKeepsServerOptions() throws Exception {
        ServerRule.signIn("chenjing");
        Robolectric.buildActivity(FangMiActivity.class).setup();
        // Only the fetch during setup sees the dead address. The property is set back before
        // pause, so an upload on leaving would reach the server, and the unchanged 9:00 and is_sms
        // 1 show that none overwrote the options.
        System.setProperty("fangmi.server", "http://127.0.0.1:1/"); // the options fetch fails
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        System.setProperty("fangmi.server", serverRule.server.getUrl());
        c.pause();
        // There is no change to wait for, so a fixed 500 ms gives a background upload time to run,
        // and idling the main looper runs whatever it posted.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        assertTrue(options(bduss).contains("\"consult_start_time\":\"9:00\""));
        assertTrue(options(bduss).contains("\"is_sms\":1"));
    }

    /** Opens the hours picker, scrolls the start wheel to that hour, taps 确定, hands the result back. */
    private static void pickBegin(SettingActivity s, int hour) {
        s.findViewById(R.id.time).performClick();
        Intent open = shadowOf(s).getNextStartedActivity();
        TimeSelectPopupWindow p = Robolectric.buildActivity(TimeSelectPopupWindow.class, open).setup().get();
        ViewGroup wheel = p.findViewById(R.id.fm_wheel_select_begin);
        // Scrolls by whole rows: the hour times the height of the wheel's first row, so with
        // 40-pixel rows hour 22 lands at y = 880.
        wheel.scrollTo(0, hour * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getLayoutParams().height);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        p.findViewById(R.id.btn_wheel_select_ok).performClick();
        // Robolectric does not pass results between activities, so the popup's result code and
        // intent are handed to the settings screen by hand.
        shadowOf(s).receiveResult(open, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** The options the server holds for this user. */
    private String options(String bduss) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(serverRule.server.getUrl() + "user/getoptions").openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form body bduss=…; the reply is
        // read whole and decoded with the default charset.
        http.setDoOutput(true);
        http.getOutputStream().write(("bduss=" + bduss).getBytes());
        return new String(http.getInputStream().readAllBytes());
    }
}
