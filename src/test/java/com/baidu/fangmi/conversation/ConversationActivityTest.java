package com.baidu.fangmi.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;

import io.rong.imkit.RongIM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class ConversationActivityTest {

    /**
     * A fresh rule per test; targets() reads the consultations recorded by its server.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void chat_showsTargetAndEndsChat() throws Exception {
        // the owner chenjing asks the experts of 东华门 (zhangwei, lina)
        get(System.getProperty("fangmi.server") + "consultation/ask?bduss=BDUSS-chenjing&target_role=1&ids=101&question="
                + Uri.encode("学区房能买吗"));
        // The sign-in must come before the main activity is built, so the screen starts as the
        // expert.
        ServerRule.signIn("zhangwei");
        FangMiActivity main = Robolectric.buildActivity(FangMiActivity.class).setup().get();
        // The chat needs a live IM client, so the test blocks here until RongIM has created one.
        ServerRule.waitFor(() -> RongIM.getInstance().getRongIMClient() != null);

        ConversationActivity chat = openChatFromMyAnswer(main);
        assertEquals("陈静", text(chat, R.id.fm_title_txt));
        assertEquals("学区房能买吗", text(chat, R.id.fm_question));
        assertEquals("陈静", fragmentText(chat));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.fm_end_chat).getVisibility());
        // The end is only tapped once the server records this target with status 2, so the later
        // change to 5 can only come from the end-chat tap.
        ServerRule.waitFor(() -> targets().contains("rc1001:2"));

        chat.findViewById(R.id.fm_end_chat).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs the work posted by the dialog's positive button before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
        ServerRule.waitFor(() -> targets().contains("rc1001:5"));

        // reopened after the end (status 5): no end-chat button
        chat = openChatFromMyAnswer(main);
        assertEquals(View.GONE, chat.findViewById(R.id.fm_end_chat).getVisibility());

        // opened from a rong:// uri with the IM client gone (app restarted): reconnects
        ReflectionHelpers.setStaticField(RongIM.class, "sClient", null);
        Uri uri = Uri.parse("rong://com.baidu.fangmi/conversation/private?targetId=rc1002&title=李娜");
        // The screen is built from an ACTION_VIEW intent whose uri carries targetId and title; no
        // extras are given.
        chat = Robolectric.buildActivity(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertEquals("李娜", text(chat, R.id.fm_title_txt));
        assertEquals("李娜", fragmentText(chat));
        // A non-null client here shows the screen rebuilt the connection itself.
        assertNotNull(RongIM.getInstance().getRongIMClient());
    }

    @Test
    public void newIntentWithLinkOnly_showsTheNewConversation() {
        // The extradata JSON carries status "5", so the screen opens with the end-chat button
        // hidden.
        String extra = "{\"rc_uid\":\"rc2001\",\"username\":\"陈静\",\"headportrait\":\"\",\"cid\":\"1\","
                + "\"status\":\"5\",\"question\":\"学区房能买吗\",\"conversation\":\"private\"}";
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                new Intent().putExtra("extradata", extra)).setup();
        ConversationActivity chat = controller.get();
        assertEquals("陈静", text(chat, R.id.fm_title_txt));
        assertEquals(View.GONE, chat.findViewById(R.id.fm_end_chat).getVisibility());

        Uri uri = Uri.parse("rong://com.baidu.fangmi/conversation/private?targetId=rc1002&title=李娜");
        // newIntent delivers to the same instance, so the chat reference below still points at the
        // live screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals("李娜", text(chat, R.id.fm_title_txt));
        assertEquals("李娜", fragmentText(chat));
        // The link carries no question, so the question text must be cleared and not left over
        // from the first intent.
        assertEquals("", text(chat, R.id.fm_question));
        // The link carries no status either, so the end-chat button shows again although the first
        // intent had hidden it.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.fm_end_chat).getVisibility());
    }

    /** Shows "my answer" and taps the asker's name on that page, as its link would tell the app. */
    private static ConversationActivity openChatFromMyAnswer(FangMiActivity main) throws Exception {
        main.findViewById(R.id.fm_my_answer).performClick();
        WebView web = main.findViewById(R.id.fm_my_answer_webview);
        // Shadow WebViews run no JavaScript, so the page is fetched over HTTP and its script is
        // read as text.
        String page = get(shadowOf(web).getLastLoadedUrl());
        // For a page holding console.log("X" + JSON.stringify({a:1}));return, group 1 is X and
        // group 2 is {a:1}; the lazy group stops at the first ");return".
        Matcher link = Pattern.compile("console\\.log\\(\"([^\"]*)\" \\+ JSON\\.stringify\\((.*?)\\)\\);return").matcher(page);
        assertTrue(link.find());
        // The quoted prefix and the argument's source text are joined into the console message the
        // page would log. The app's WebChromeClient then starts an activity from it.
        shadowOf(web).getWebChromeClient().onConsoleMessage(link.group(1) + link.group(2), 1, "");
        Intent open = shadowOf(main).getNextStartedActivity();
        // The intent the main screen tried to start is run for real, giving a fully set-up chat
        // screen.
        return Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
    }

    private String targets() {
        // Only one consultation exists in these tests, so index 0 is the one posted at the start.
        return serverRule.server.getConsultations().get(0).get("targets");
    }

    private static String fragmentText(ConversationActivity chat) {
        // The cast only holds while the conversation fragment's root view is a TextView.
        return ((TextView) chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView()).getText().toString();
    }

    private static String text(ConversationActivity chat, int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    private static String get(String url) throws Exception {
        // Reads the whole body in one go. An HTTP error status makes openStream throw, failing the
        // test.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
