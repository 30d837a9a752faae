/*
 * Checks both directions of the push wiring. The bind answer broadcast while the start screen is
 * set up must reach PushReceiver, which stores its channel id on the server under the signed-in
 * session. A notification click must then start the start screen again with a push extra that
 * makes it show the my-answer page.
 */
package com.baidu.fangmi.push;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class PushReceiverTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void push_bindPostsChannelIdAndClickOpensMyAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerRule.signIn("sunli");
        Robolectric.buildActivity(FangMiActivity.class).setup();
        // the push service's bind answer reaches PushReceiver, which posts the channel id
        Intent bind = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PushConstants.METHOD_BIND, bind.getStringExtra(PushConstants.EXTRA_METHOD));
        ServerRule.waitFor(() -> serverRule.server.getChannelId("BDUSS-sunli") != null);
        // PushManager makes a new random channel id on every bind, so equality ties the stored id
        // to this very broadcast.
        assertEquals(bind.getStringExtra(PushConstants.EXTRA_CHANNEL_ID), serverRule.server.getChannelId("BDUSS-sunli"));

        // a tapped notification opens the start on "my answer"
        app.sendBroadcast(new Intent(PushConstants.ACTION_NOTIFICATION_CLICK).setPackage(app.getPackageName())
                .putExtra(PushConstants.EXTRA_TITLE, "房秘").putExtra(PushConstants.EXTRA_DESCRIPTION, "新的提问"));
        // Runs the queued receiver on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FangMiActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("B", open.getStringExtra("push"));
        // Robolectric only records started activities, so the screen is built from the recorded
        // intent to see what the extra does.
        FangMiActivity main = Robolectric.buildActivity(FangMiActivity.class, open).setup().get();
        WebView page = main.findViewById(R.id.fm_my_answer_webview);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("page/myanswer"));
    }
}
