/*
 * Turns specially prefixed JavaScript console messages from a WebView into native actions. Both
 * console callbacks pass the text to handleMessage, which strips the prefix, parses the remainder
 * as JSON into Param and dispatches on its method. The possible actions are opening
 * ConversationActivity and posting a chat start to the server, switching FangMiActivity to its
 * answers tab, or opening AchieveActivity for a profile. Messages without the prefix, or that fail
 * to parse, fall through to the default console handling.
 */
package com.baidu.fangmi.conversation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;
import com.baidu.sapi2.SapiAccountManager;

import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FangWebChromeClient extends WebChromeClient {
    static final String TAG = FangWebChromeClient.class.getSimpleName();

    private Context mContext;
    private FangMiActivity mFangMiActivity;
    private SharedPreference mSharedPreference;

    public FangWebChromeClient(Context context) {
        mContext = context;
        mSharedPreference = SharedPreference.getInstance(mContext);
    }

    /**
     * Only this constructor sets mFangMiActivity, so change_tab does nothing when the client was
     * built with a plain Context.
     */
    public FangWebChromeClient(FangMiActivity context) {
        mContext = context;
        mFangMiActivity = context;
        mSharedPreference = SharedPreference.getInstance(mContext);
    }

    /**
     * Returns true once the prefix matched and parsing and dispatch threw nothing, even for an
     * unknown method that triggers no action; any exception, or text without the prefix, returns
     * false.
     */
    private boolean handleMessage(String msg) {
        Logger.d(TAG, "handleMessage:" + msg);
        if (!TextUtils.isEmpty(msg) && msg.startsWith(MAGIC_TAG)) {
            msg = msg.substring(MAGIC_TAG.length());
            try {
                Param param = JsonUtil.fromJson(msg, Param.class, false);
                if ("invoke_im".equals(param.method)) {
                    // Builds the same keys ConversationActivity.init reads, with the conversation
                    // type fixed to private, so this JSON becomes that screen's target, title,
                    // portrait, status and question.
                    RongCloudEvent.getInstance().setUserInfo(param.rcUid, param.username, param.headportrait);
                    JSONObject jo = new JSONObject();
                    jo.put("rc_uid", param.rcUid);
                    jo.put("username", param.username);
                    jo.put("headportrait", param.headportrait);
                    jo.put("conversation", Conversation.ConversationType.PRIVATE.getName());
                    jo.put("cid", param.cid);
                    jo.put("status", param.status);
                    jo.put("question", param.question);

                    Intent intent = new Intent();
                    intent.setClass(mContext, ConversationActivity.class);
                    intent.putExtra("extradata", jo.toString());
                    mContext.startActivity(intent);

                    // Sent after the screen has been launched and not awaited; the server reply
                    // only reaches the log.
                    startChat(param.cid);

                } else if ("change_tab".equals(param.method)) {
                    if (mFangMiActivity != null)
                        mFangMiActivity.showMyAnswer();
                } else if ("open_profile".equals(param.method)) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, AchieveActivity.class);
                    intent.putExtra("title", param.title);
                    intent.putExtra("pass_id", param.passId);
                    mContext.startActivity(intent);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same session parameters as ConversationActivity.endChat, but with the consultation id sent
     * to consultation/startchat; failures are ignored.
     */
    private void startChat(String cid) {
        final Map<String, String> params = new HashMap<>();
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        params.put("bduss", bduss);
        params.put("ptoken", ptoken);
        params.put("stoken", stoken);
        params.put("cid", cid);

        AsyncHttpClient client = new AsyncHttpClient();
        String url = Constants.getHttpUrl() + "consultation/startchat";
        client.post(null, url, new RequestParams(params), new HttpResponseHandler() {
            @Override
            protected void onSuccess(String result) {
                Logger.d(TAG, "startChat: " + result);
            }

            @Override
            protected void onFailure(Throwable error, String content) {
            }

            @Override
            protected void onFinish() {

            }
        });

    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // This older callback returns nothing, so the result of handleMessage is unused here.
        super.onConsoleMessage(message, lineNumber, sourceID);
        handleMessage(message);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The || short-circuits, so a handled message returns true and skips the default handling;
        // anything else is passed to super.
        return handleMessage(consoleMessage.message()) || super.onConsoleMessage(consoleMessage);
    }

    /**
     * Receives the JSON after the prefix; method selects the action in handleMessage, and the
     * other fields supply that action's intent extras or request parameters.
     */
    public static class Param {
        @JsonUtil.JsonField("rc_uid")
        public String rcUid;
        @JsonUtil.JsonField("pass_id")
        public String passId;
        @JsonUtil.JsonField("change_tab")
        public String changeTab;
        public String username;
        public String headportrait;
        public String method;
        public String cid;
        public String question;
        public String status;
        public String title;
    }


    /**
     * Only console text beginning with exactly this string is acted on; the prefix is removed
     * before parsing.
     */
    private static final String MAGIC_TAG = "FangMi#KDIONAD834JLGNA9U034HN:";

}
