/*
 * Hosts a SapiWebView that shows a login page and turns its outcome into this activity's result.
 * onCreate inflates the layout and calls setupViews, which attaches a progress bar, a finish
 * callback and the authorization listener, then starts the page with loadLogin(1). A successful
 * authorization returns RESULT_OK and closes, while a failure only shows a short toast and leaves
 * the page open. Results from activities the web view starts come back through onActivityResult
 * and are forwarded to it.
 */
package com.baidu.fangmi.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.fangmi.R;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.shell.listener.AuthorizationListener;
import com.baidu.sapi2.utils.L;
import com.baidu.sapi2.utils.SapiUtils;

public class SmsLoginActivity extends Activity {
    private SapiWebView sapiWebView;
    
    private AuthorizationListener authorizationListener = new AuthorizationListener() {

        @Override
        public void onSuccess() {
            // An empty Intent is sent, so the caller learns only that login succeeded and gets no
            // account data here.
            SmsLoginActivity.this.setResult(RESULT_OK, new Intent());
            SmsLoginActivity.this.finish();
        }

        @Override
        public void onFailed(int resultCode, String msg) {
            Toast.makeText(SmsLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds a horizontal bar 2dp tall at the top-left through AbsoluteLayout parameters; any
     * error is logged and the page still loads, just without a bar.
     */
    private void setProgressBar(SapiWebView sapiWebView) {
        try {
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            int height = SapiUtils.dip2px(this, 2.0F);
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0);
            progressBar.setLayoutParams(layoutParams);
            sapiWebView.setProgressBar(progressBar);
        } catch (Throwable t) {
            L.e(t);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // sapiWebView is assigned in setupViews, so this forwarding relies on onCreate having run
        // first.
        sapiWebView.onAuthorizedResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_smslogin);
        setupViews();
    }

    protected void setupViews() {
        sapiWebView = (SapiWebView) findViewById(R.id.sapi_webview);
        setProgressBar(sapiWebView);
        sapiWebView.setOnFinishCallback(new SapiWebView.OnFinishCallback() {
            @Override
            public void onFinish() {
                // No result is set on this path, so the caller gets RESULT_CANCELED unless a
                // result was set earlier.
                SmsLoginActivity.this.finish();
            }
        });
        sapiWebView.setAuthorizationListener(authorizationListener);
        sapiWebView.loadLogin(1);
    }
}
