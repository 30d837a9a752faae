/*
 * Checks the about screen's upgrade flow against ServerRule's server and a local HTTP server. It
 * covers the offered version, the download to 100 %, the refusal to install a package not signed
 * as this app, and a download so large that its byte count times 100 no longer fits an int.
 */
package com.baidu.fangmi.setting;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.fangmi.util.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class AboutActivityTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @After
    public void clearDownloadFlag() {
        // The flag is static and so outlives each activity; it is reset after every test.
        AboutActivity.SFINISHDOWNLOAD = false;
    }

    /** Taps the button and waits for 100 %, when it offers 安装 (and the unsigned package is gone). */
    private static void download(AboutActivity about) throws Exception {
        File apk = new File(Constants.CACHE_PATH, "fangmi.apk");
        TextView button = about.findViewById(R.id.fm_refresh);
        button.performClick();
        ServerRule.waitFor(() -> button.getText().toString().equals("安装") && !apk.exists());
    }

    @Test
    public void upgrade_downloadsToHundred_installRefusesUnsignedPackage() throws Exception {
        SettingActivity s = SettingActivityTest.openSettings().start().resume().visible().get();
        ServerRule.waitFor(() -> s.findViewById(R.id.newtip).getVisibility() == View.VISIBLE);
        s.findViewById(R.id.about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(s).getNextStartedActivity())
                .setup().get();
        assertEquals("当前版本：V1.0.0", SettingActivityTest.text(about, R.id.version));
        assertEquals("更新 V1.1.0", SettingActivityTest.text(about, R.id.fm_refresh));
        // the server's package is not signed as this app: installing deletes it, opens no installer
        download(about);
        about.findViewById(R.id.fm_refresh).performClick();
        // getNextStartedActivity returns null here only if the second tap, on 安装, started nothing.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void download_over21MB_reaches100() throws Exception {
        // Port 0 takes a free port, which is read back through getAddress to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 30,000,000 × 100 = 3,000,000,000, above Integer.MAX_VALUE (2,147,483,647), so waiting
        // for 100 % also covers the progress arithmetic for sizes past that limit.
        http.createContext("/", ex -> { // 30,000,000 zero bytes (past 21,474,836, where the percentage overflowed)
            ex.sendResponseHeaders(200, 30_000_000);
            // Written in 65,536-byte chunks: 457 full ones and a last one of 50,048 bytes,
            // matching the declared length exactly.
            for (int n = 0; n < 30_000_000; n += 1 << 16) {
                ex.getResponseBody().write(new byte[Math.min(1 << 16, 30_000_000 - n)]);
            }
            ex.close();
        });
        http.start();
        try {
            download(Robolectric.buildActivity(AboutActivity.class, new Intent().putExtra("isneedupgrade", true)
                    .putExtra("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/")).setup().get());
        } finally {
            // Stopped in finally, so a failed or timed-out download still frees the port.
            http.stop(0);
        }
    }
}
