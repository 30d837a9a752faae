/*
 * Opens a single WebView on the server's profile page, passing the chosen pass_id and the current
 * bduss in the query. The title comes from an extra, and back finishes the activity.
 */
package com.baidu.fangmi.conversation;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.util.Constants;
import com.baidu.sapi2.SapiAccountManager;

/**
 * Shows the server's profile page of the user in extra "pass_id", titled with extra "title". Its
 * chat links reach FangWebChromeClient.
 */
public class AchieveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_achieve);

        ((TextView) findViewById(R.id.fm_title_txt)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.fm_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.fm_achieve_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new FangWebChromeClient(this));
        // Both query values are percent-encoded. The bduss is read from the account SDK when the
        // page loads, not from stored preferences.
        webView.loadUrl(Constants.getHttpUrl() + "page/profile?pass_id="
                + Uri.encode(getIntent().getStringExtra("pass_id"))
                + "&bduss=" + Uri.encode(SapiAccountManager.getInstance().getSession("bduss")));
    }
}
