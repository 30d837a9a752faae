/*
 * Robolectric tests of the main map screen, each run against a fresh server started by ServerRule.
 * Each test signs in through the sign-in screen, builds FangMiActivity and drives it by tapping
 * views. Robolectric does not run a started activity by itself, so the test builds each child
 * screen from the intent the map screen started and hands its result back by hand. Server replies
 * arrive on other threads, so every check that depends on them goes through waitFor, which idles
 * the main looper until the condition holds. Page links are replayed as console messages, because
 * the WebView shadow runs no script.
 */
package com.baidu.fangmi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.fangmi.ask.AccuracyCircle;
import com.baidu.fangmi.ask.Question;
import com.baidu.fangmi.ask.SelectArea;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.conversation.AchieveActivity;
import com.baidu.fangmi.conversation.ConversationActivity;
import com.baidu.fangmi.login.SmsLoginActivity;
import com.baidu.fangmi.util.Constants;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.sapi2.SapiWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.baidu.fangmi.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom runner keeps the real org.apache.http classes available to the app under test.
 */
@RunWith(FangMiTestRunner.class)
public class FangMiActivityTest {

    /**
     * A new server per test keeps consultations and sessions from leaking between tests; the rule
     * also clears cached singletons afterwards.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void launchFromManifest_showsMapScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FangMiApplication);
        // Resolving the manifest's launcher entry first means a manifest change that moves the
        // launcher fails here, before the screen is built from that same intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FangMiActivity.class.getName(), launch.getComponent().getClassName());
        Activity main = buildActivity(FangMiActivity.class, launch).setup().get();
        assertTrue(main.findViewById(R.id.bmapView) instanceof MapView);
        assertTrue(main.findViewById(R.id.circle) instanceof AccuracyCircle);
        // isShown also needs every ancestor to be visible, so this fails if the main layout starts
        // hidden.
        for (int id : new int[] {R.id.num, R.id.role, R.id.fm_askexpert, R.id.fm_askowner, R.id.area,
                R.id.question, R.id.sendquestion, R.id.fm_my_consult, R.id.fm_my_answer}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void newUser_signsIn_seesExpertsNearDefaultPlace() throws Exception {
        // No signIn beforehand, so a new user must be redirected to SmsLoginActivity as the next
        // started activity.
        FangMiActivity main = buildActivity(FangMiActivity.class).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(SmsLoginActivity.class.getName(), login.getComponent().getClassName());
        SmsLoginActivity sms = buildActivity(SmsLoginActivity.class, login).setup().get();
        ((SapiWebView) sms.findViewById(R.id.sapi_webview)).login("xiaoming");
        // The map screen loads the token, the count and the push channel only after this result
        // arrives.
        handBack(main, login, sms);

        SharedPreference prefs = SharedPreference.getInstance(main);
        // Three background results are awaited together: the stored RCTOKEN value, the first
        // count, and a push channel registered on the server for this session.
        waitFor(() -> prefs.getValue(SharedPreference.RCTOKEN, "") != null && text(main, R.id.num).length() > 0
                && serverRule.server.getChannelId("BDUSS-xiaoming") != null);
        assertEquals("2", text(main, R.id.num)); // zhangwei and lina work in 东华门's district
        assertEquals("业内专家", text(main, R.id.role));
        assertEquals("东华门", text(main, R.id.area));
        assertEquals("BDUSS-xiaoming", prefs.getValue(SharedPreference.BDUSS, ""));
    }

    @Test
    public void askOwners_showsOwnersAndEstateMarkersAndAsksThem() throws Exception {
        FangMiActivity main = openMap("xiaoming");
        tap(main, R.id.fm_askowner);
        MapView map = main.findViewById(R.id.bmapView);
        // Projects the estate's coordinates to screen pixels so the tap lands on its marker.
        Point p = map.getMap().getProjection().toScreenLocation(new LatLng(39.9130, 116.4035));
        waitFor(() -> {
            // The tap sits 2 px above the point and is repeated inside waitFor, because the
            // markers exist only after the owner list arrives.
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
            // A name view inside the map means the marker's info window is open.
            return map.findViewById(R.id.name) != null;
        });
        assertEquals("南池子小区", text(map, R.id.name));
        assertEquals("热心业主", text(main, R.id.role));
        assertEquals("2", text(main, R.id.num)); // chenjing and zhaolei live in the circle

        askQuestion(main, "小区物业怎么样？");
        tap(main, R.id.sendquestion);
        waitFor(() -> serverRule.server.getConsultations().size() == 1);
        Map<String, String> asked = serverRule.server.getConsultations().get(0);
        assertEquals("2", asked.get("target_role"));
        assertEquals("2002,2001", asked.get("ids"));
        // askQuestion picks the first grid cell, which in owner mode is ASKOWNER[0].
        assertEquals(Constants.ASKOWNER[0], asked.get("type"));
    }

    @Test
    public void choosePlaceBySearch_movesMapAndCount() throws Exception {
        FangMiActivity main = openMap("xiaoming");
        tap(main, R.id.area);
        Intent pick = shadowOf(main).getNextStartedActivity();
        // State 0 is what the place row sends in expert mode; SelectAreaTest shows the owner-mode
        // search.
        assertEquals(0, pick.getIntExtra("state", -1));
        SelectArea search = buildActivity(SelectArea.class, pick).setup().get();
        ((EditText) search.findViewById(R.id.fm_community_input)).setText("方庄");
        ListView list = search.findViewById(R.id.fm_community_listview);
        waitFor(() -> list.getChildCount() == 1);
        shadowOf(list).performItemClick(0);
        handBack(main, pick, search);

        waitFor(() -> "1".equals(text(main, R.id.num))); // only liuyang works in 丰台
        assertEquals("方庄", text(main, R.id.area));
        LatLng target = ((MapView) main.findViewById(R.id.bmapView)).getMap().getMapStatus().target;
        // 1e-6 degrees is about a tenth of a metre, so the map must be recentred exactly on the
        // chosen place.
        assertEquals(39.8640, target.latitude, 1e-6);
        assertEquals(116.4280, target.longitude, 1e-6);
    }

    @Test
    public void writeAndSendQuestion_listedOnMyConsult() throws Exception {
        FangMiActivity main = openMap("xiaoming");
        askQuestion(main, "东华门附近哪个小区最安静？");
        tap(main, R.id.sendquestion);
        WebView page = main.findViewById(R.id.fm_my_answer_webview);
        // The send ends by showing the my-consult page, so its visibility marks completion.
        waitFor(page::isShown);

        Map<String, String> asked = serverRule.server.getConsultations().get(0);
        // Expert mode sends role 1, against 2 for owners above.
        assertEquals("1", asked.get("target_role"));
        assertEquals("101", asked.get("ids"));
        assertEquals(Constants.ASKEXPERT[0], asked.get("type"));
        assertEquals(main.getString(R.string.my_consult), text(main, R.id.fm_title_txt));
        // The page is fetched directly because the WebView shadow loads nothing; the server's HTML
        // must hold the new question.
        assertTrue(fetch(page.getUrl()).contains("东华门附近哪个小区最安静？"));
    }

    /** The place and radii that FangMiMap.exit() saves and the next start shows. */
    private static void leaveMapAt(String longitude, String latitude) {
        // Written before any activity is built, so the first map load starts from this point
        // rather than the default.
        SharedPreference prefs = SharedPreference.getInstance(RuntimeEnvironment.getApplication());
        prefs.setValue(SharedPreference.LONGITUDE, longitude);
        prefs.setValue(SharedPreference.LATITUDE, latitude);
        prefs.setValue(SharedPreference.CIRCLERADIUS, "500");
        prefs.setValue(SharedPreference.SCREENRADIUS, "1000");
    }

    @Test
    public void sendThatCannotGo_toasts() throws Exception {
        // The map was left in Shanghai, far from everyone (FangMiMap.exit() saved it there).
        leaveMapAt("121.47", "31.23");
        FangMiActivity main = openMap("xiaoming");
        assertEquals("0", text(main, R.id.num));

        // The order of checks matters: an empty question gives ask_text_tip, a written one with no
        // experts gives ask_expert_null, and after switching to owners it gives ask_owner_null.
        tap(main, R.id.sendquestion);
        assertEquals(main.getString(R.string.ask_text_tip), ShadowToast.getTextOfLatestToast());
        askQuestion(main, "这里有人吗？");
        tap(main, R.id.sendquestion);
        assertEquals(main.getString(R.string.ask_expert_null), ShadowToast.getTextOfLatestToast());
        tap(main, R.id.fm_askowner);
        tap(main, R.id.sendquestion);
        assertEquals(main.getString(R.string.ask_owner_null), ShadowToast.getTextOfLatestToast());
        assertTrue(serverRule.server.getConsultations().isEmpty());
    }

    @Test
    public void failedMapRequest_roleLoadsAgain() throws Exception {
        // 方庄: one expert (liuyang works in 丰台), no owner near.
        leaveMapAt("116.4280", "39.8640");
        FangMiActivity main = openMap("xiaoming");
        assertEquals("1", text(main, R.id.num));

        // the next map request fails: gone/list/maplist answers 404
        System.setProperty("fangmi.server", serverRule.server.getUrl() + "gone/");
        tap(main, R.id.fm_askowner);
        System.setProperty("fangmi.server", serverRule.server.getUrl());
        waitFor(() -> {
            // Tapping again until a request succeeds proves the failed one left the screen able to
            // load its role.
            tap(main, R.id.fm_askowner);
            return "0".equals(text(main, R.id.num));
        });
    }

    @Test
    public void myAnswer_opensFromMenuChangeTabAndPush() throws Exception {
        ServerRule.signIn("zhangwei");
        ActivityController<FangMiActivity> controller = buildActivity(FangMiActivity.class).setup();
        FangMiActivity main = controller.get();
        tap(main, R.id.fm_my_answer);
        assertShowsMyAnswer(main);
        // Back from the answer page must return to the main layout, not close the activity.
        main.onBackPressed();
        assertTrue(main.findViewById(R.id.fm_main_layout).isShown());

        tap(main, R.id.fm_my_consult);
        WebView page = main.findViewById(R.id.fm_my_answer_webview);
        console(page, message(fetch(page.getUrl()), "change_tab"));
        assertShowsMyAnswer(main);
        main.onBackPressed();

        Application app = RuntimeEnvironment.getApplication();
        // Simulates a tap on a push notification; setPackage limits the broadcast to this app's
        // receiver.
        app.sendBroadcast(new Intent(PushConstants.ACTION_NOTIFICATION_CLICK).setPackage(app.getPackageName())
                .putExtra(PushConstants.EXTRA_TITLE, "您有新的提问"));
        // Idling delivers the broadcast, whose receiver starts FangMiActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = shadowOf(app).getNextStartedActivity();
        assertEquals(FangMiActivity.class.getName(), push.getComponent().getClassName());
        // Covers both routes: the push intent reaching the running activity as a new intent, and a
        // fresh activity built from it.
        controller.newIntent(push);
        assertShowsMyAnswer(main);
        assertShowsMyAnswer(buildActivity(FangMiActivity.class, push).setup().get());
    }

    @Test
    public void pageLinks_openChatAndProfile() throws Exception {
        // A question from another session, addressed to id 101, is created over plain HTTP, so the
        // answer page has an entry with links.
        fetch(serverRule.server.getUrl() + "consultation/ask?bduss=BDUSS-xiaoming&target_role=1&question=q1&ids=101");
        FangMiActivity main = openMap("zhangwei");
        tap(main, R.id.fm_my_answer);
        WebView page = main.findViewById(R.id.fm_my_answer_webview);
        String html = fetch(page.getUrl());

        console(page, message(html, "invoke_im"));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        ConversationActivity conversation = buildActivity(ConversationActivity.class, chat).setup().get();
        assertEquals("xiaoming", ((TextView) conversation.getSupportFragmentManager()
                .findFragmentById(R.id.conversation).getView()).getText().toString());
        // Opening the chat must also update the stored consultation until its targets field
        // contains rc1001:2.
        waitFor(() -> serverRule.server.getConsultations().get(0).get("targets").contains("rc1001:2"));

        console(page, message(html, "open_profile"));
        AchieveActivity profile = buildActivity(AchieveActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertEquals("xiaoming", text(profile, R.id.fm_title_txt));
        WebView profilePage = profile.findViewById(R.id.fm_achieve_webview);
        assertTrue(fetch(profilePage.getUrl()).contains("<h1>xiaoming</h1>"));
    }

    /** Signs in as name and opens the map once its first count is shown. */
    private static FangMiActivity openMap(String name) throws Exception {
        // Signing in through a separate sign-in screen first means the map starts signed in and
        // does not redirect.
        ServerRule.signIn(name);
        FangMiActivity main = buildActivity(FangMiActivity.class).setup().get();
        waitFor(() -> text(main, R.id.num).length() > 0);
        return main;
    }

    /** Writes the question on the Question screen with its first type and hands it back. */
    private static void askQuestion(FangMiActivity main, String question) {
        tap(main, R.id.question);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Question screen = buildActivity(Question.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.editquestion)).setText(question);
        GridView types = screen.findViewById(R.id.gridview);
        // A type must be chosen before the finish button returns the text.
        types.performItemClick(types.getChildAt(0), 0, 0);
        tap(screen, R.id.fm_finish_btn);
        handBack(main, intent, screen);
        assertEquals(question, text(main, R.id.question));
    }

    private static void assertShowsMyAnswer(FangMiActivity main) throws Exception {
        WebView page = main.findViewById(R.id.fm_my_answer_webview);
        assertTrue(page.isShown());
        assertFalse(main.findViewById(R.id.fm_main_layout).isShown());
        assertEquals(main.getString(R.string.switch_btn_txt_my_answer), text(main, R.id.fm_title_txt));
        assertTrue(fetch(page.getUrl()).contains("<h1>我的回答</h1>"));
    }

    /** The console message a page link of this method logs (WebView shadows run no JS). */
    private static String message(String html, String method) {
        // Matches console.log("P" + JSON.stringify({...})); and captures P and the object literal,
        // which may hold no single quote and ends at the first } before ));. For example,
        // console.log("P" + JSON.stringify({"method":"x"})); gives P{"method":"x"}.
        Matcher m = Pattern.compile("console\\.log\\(\"([^\"]+)\" \\+ JSON\\.stringify\\((\\{[^']*?\\})\\)\\);").matcher(html);
        while (m.find()) {
            // The method must appear exactly as "method":"name" with no space after the colon.
            if (m.group(2).contains("\"method\":\"" + method + "\"")) {
                return m.group(1) + m.group(2);
            }
        }
        throw new AssertionError("no " + method + " link in " + html);
    }

    private static void console(WebView page, String message) {
        // Hands the message to the page's WebChromeClient as if the page had logged it, which is
        // how page links reach the app in these tests.
        shadowOf(page).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG));
        // Idling runs any activity start or view change the handler posted before the test looks
        // at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view reaches any view in the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Hands the finished screen's result back to the one that started it with this intent. */
    private static void handBack(Activity opener, Intent intent, Activity screen) {
        shadowOf(opener).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String fetch(String url) throws Exception {
        // try-with-resources closes the stream even if reading fails, and UTF-8 decoding keeps the
        // Chinese text comparable.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
