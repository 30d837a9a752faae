// Stand-in for the account SDK (com.baidu.sapi2): the login page view. It shows a plain local form
// whose submit signs in with the name entered (no account server).
package com.baidu.sapi2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.baidu.sapi2.shell.listener.AuthorizationListener;

/** WebView showing the login form; the form reaches submit and cancel through the "sapi" bridge. */
public class SapiWebView extends WebView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AuthorizationListener authorizationListener;
    private OnFinishCallback onFinishCallback;

    /** Told when the user leaves the login page without signing in. */
    public interface OnFinishCallback {
        void onFinish();
    }

    public SapiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bar over the page; it follows the page's loading progress and hides when done. */
    public void setProgressBar(final ProgressBar progressBar) {
        addView(progressBar);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setOnFinishCallback(OnFinishCallback callback) {
        onFinishCallback = callback;
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        authorizationListener = listener;
    }

    /** Loads the login form (every login type shows the same name form), styled by the skin. */
    public void loadLogin(int type) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "sapi");
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<link rel=\"stylesheet\" href=\"" + SapiAccountManager.getInstance().config.skin + "\">"
                + "</head><body><form onsubmit=\"sapi.submit(this.user.value);return false\">"
                + "<input name=\"user\" placeholder=\"用户名\"><button type=\"submit\">登录</button>"
                + "<button type=\"button\" onclick=\"sapi.cancel()\">取消</button></form></body></html>";
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    /** The form's submit: hands the name to login on the UI thread. */
    @JavascriptInterface
    public void submit(final String name) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                login(name);
            }
        });
    }

    /** The form's cancel: leaves the page on the UI thread. */
    @JavascriptInterface
    public void cancel() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFinishCallback.onFinish();
            }
        });
    }

    /** Signs in as name and reports success; an empty name fails. */
    public void login(String name) {
        if (TextUtils.isEmpty(name)) {
            authorizationListener.onFailed(-1, "empty name");
            return;
        }
        SapiAccountManager.getInstance().login(name);
        authorizationListener.onSuccess();
    }

    /** Results of pages this view started; the local form starts none, so there is nothing to take. */
    public void onAuthorizedResult(int requestCode, int resultCode, Intent data) {
    }
}
