/*
 * Checks that a failed expert verification upload keeps the form. A local HTTP server answers
 * every request with 500, and the app is pointed at it through the fangmi.server property. The
 * form rows are filled by returning canned results from each row's started screen. After
 * submission the failure toast must show, the uploading view must hide, and back must close the
 * form.
 */
package com.baidu.fangmi.pi.auth.expert;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.fangmi.pi.auth.AuthSelectPopupWindow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.setupActivity;
import static org.robolectric.Shadows.shadowOf;

/** A verification the server answers with 500: onFailure, then onFinish. */
@RunWith(FangMiTestRunner.class)
public class ExpertUploadFailureTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /**
     * Set by openExpert(); fill() and the test act on it.
     */
    private ExpertActivity expert;

    private void openExpert(String user) {
        ServerRule.signIn(user);
        AuthSelectPopupWindow select = setupActivity(AuthSelectPopupWindow.class);
        select.findViewById(R.id.btn_expert).performClick();
        // Built from the intent the select popup started, with the same extras as in the app.
        expert = buildActivity(ExpertActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
    }

    /** Taps a row of the form and hands back what its screen would return. */
    private void fill(int row, int resultCode, Intent data) {
        expert.findViewById(row).performClick();
        // The result is delivered against the row's started intent, so the form's request code
        // matches. The result codes 10 to 40 are what each row's screen is taken to return.
        shadowOf(expert).receiveResult(shadowOf(expert).getNextStartedActivity(), resultCode, data);
    }

    @Test
    public void submit_serverAnswers500_showsAuthFailedAndKeepsForm() throws Exception {
        // Port 0 lets the system choose a free port, read back below when building the server URL.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            // A length of -1 sends the 500 with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            // The app reads this property for its server URL, so it is set before the form opens.
            System.setProperty("fangmi.server", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            openExpert("failing");
            fill(R.id.fm_area, 10, new Intent().putExtra("id", "1").putExtra("name", "东城区"));
            fill(R.id.fm_time, 20, new Intent().putExtra("data", "2010"));
            fill(R.id.fm_reason, 30, new Intent().putExtra("data", "十年经验"));
            // The certificate row takes a Bitmap in "data", like the crop answer in the full flow.
            fill(R.id.fm_data, 40, new Intent().putExtra("data", Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565)));
            View uploading = expert.findViewById(R.id.fm_uploading);
            expert.findViewById(R.id.fm_auth_button).performClick();
            assertEquals(View.VISIBLE, uploading.getVisibility());
            String failed = expert.getString(R.string.auth_failed);
            ServerRule.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // The uploading view is hidden again once the failure has been handled.
            assertEquals(View.GONE, uploading.getVisibility());
            assertFalse(expert.isFinishing());
            // The upload is over: back closes the form again.
            expert.onBackPressed();
            assertTrue(expert.isFinishing());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            failing.stop(0);
        }
    }
}
