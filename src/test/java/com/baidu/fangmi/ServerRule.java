/*
 * JUnit rule that gives each test its own server on a free port and puts its URL in the
 * fangmi.server system property, from which the app builds requests. After each test it stops the
 * server and nulls static singletons by reflection. Its static helpers sign in and wait for
 * background results.
 */
package com.baidu.fangmi;

import android.os.Looper;

import com.baidu.fangmi.login.SmsLoginActivity;
import com.baidu.sapi2.SapiWebView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import java.util.concurrent.Callable;

import server.FangMiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on a free port for each test and points the app at it.
 */
public class ServerRule extends ExternalResource {

    public FangMiServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system choose a free port, so parallel or repeated runs never clash on a
        // fixed one.
        server = FangMiServer.start(0);
        System.setProperty("fangmi.server", server.getUrl());
    }

    @Override
    protected void after() {
        server.stop();
        // Robolectric keeps static fields between tests: drop the singletons that hold the old
        // application so the next one builds them anew.
        reset("com.baidu.fangmi.cache.SharedPreference", "sSharedPreference");
        reset("com.baidu.fangmi.conversation.RongCloudEvent", "sRongCloudEvent");
        reset("com.baidu.sapi2.SapiAccountManager", "sInstance");
        reset("io.rong.imkit.RongIM", "sInstance");
        reset("io.rong.imkit.RongIM", "sClient");
    }

    private static void reset(String className, String fieldName) {
        try {
            // getDeclaredField reaches private fields. A renamed class or field fails the test
            // with an AssertionError instead of leaving old state behind.
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in through the sign-in screen, as a user typing a name would. */
    public static void signIn(String name) {
        // Any FangMiActivity built after this starts signed in, as openMap and the other tests
        // depend on.
        SmsLoginActivity login = Robolectric.setupActivity(SmsLoginActivity.class);
        ((SapiWebView) login.findViewById(R.id.sapi_webview)).login(name);
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 10 000 ms; the condition is always checked at least once.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs what background replies posted to the main thread, so the
            // condition sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep gives network threads time to post their replies.
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
