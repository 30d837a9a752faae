/*
 * Starts FangMiActivity the same way the tests do and prints the visible screen as an indented
 * text outline. If the app redirects to sign-in, it prints the sign-in screen. It goes on only
 * when the fangmi.user property names a user, handing the sign-in result back to the map screen by
 * hand. It waits for the first count before printing the map screen, so the output includes the
 * server's data.
 */
package com.baidu.fangmi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.fangmi.login.SmsLoginActivity;
import com.baidu.sapi2.SapiWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app from its manifest against the stand-in server and
 * prints what the screen shows. With -Dfangmi.user=NAME it signs in as NAME on the sign-in screen.
 */
@RunWith(FangMiTestRunner.class)
public class Launch {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void run() throws Exception {
        System.out.println("server: " + serverRule.server.getUrl());
        System.out.println("application: " + org.robolectric.RuntimeEnvironment.getApplication().getClass().getName());
        ActivityController<FangMiActivity> controller = Robolectric.buildActivity(FangMiActivity.class).setup();
        FangMiActivity main = controller.get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Only a started SmsLoginActivity counts; an already signed-in start has no next activity
        // and goes straight to the map.
        if (next != null && SmsLoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            SmsLoginActivity login = Robolectric.buildActivity(SmsLoginActivity.class, next).setup().get();
            print("SmsLoginActivity", login);
            String user = System.getProperty("fangmi.user");
            if (user == null || user.isEmpty()) {
                return;
            }
            ((SapiWebView) login.findViewById(R.id.sapi_webview)).login(user);
            shadowOf(main).receiveResult(next, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        }
        final TextView num = main.findViewById(R.id.num);
        // Allows the server up to 10 seconds; waitFor fails the run after that.
        ServerRule.waitFor(() -> num.getText().length() > 0);
        print("FangMiActivity", main);
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " ==");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Prints one line per view: a loaded page's URL, else non-empty text, else the hint in
        // brackets. An empty EditText is a TextView, so it shows its hint.
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            System.out.println(indent + "[page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println(indent + "(" + ((TextView) view).getHint() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the outline lists views in tree order without
                // nesting.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
