package com.baidu.fangmi.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.Logger;
import com.baidu.sapi2.SapiAccountManager;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ConversationActivity extends FragmentActivity implements View.OnClickListener {
    static final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Filled only by init from the current intent; mStatus decides whether the end-chat controls
     * show, and mTargetId is what endChat sends.
     */
    private String mTitle, mExtraJson, mTargetId, mHeadportrait, mCid, mStatus, mQuestion;

    /**
     * Defaults to PRIVATE but is not reset by init, so an intent that names no type keeps the
     * previous conversation's type.
     */
    private Conversation.ConversationType mConversationType = Conversation.ConversationType.PRIVATE;

    private SharedPreference mSharedPreference;

    private TextView mQuestionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_conversation);

        mQuestionTextView = (TextView) findViewById(R.id.fm_question);
        findViewById(R.id.fm_back_btn).setOnClickListener(this);
        findViewById(R.id.fm_end_chat).setOnClickListener(this);
        init(getIntent());
    }

    /**
     * Called when an existing instance gets a new intent; rerunning init switches this screen to
     * the new conversation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init(intent);
    }

    private void init(Intent intent) {
        mSharedPreference = SharedPreference.getInstance(this);
        // The String default only selects the getter; a missing token comes back null, which
        // isEmpty treats like an empty one.
        String rcToken = mSharedPreference.getValue(SharedPreference.RCTOKEN, "");
        // Reconnects only when a token is stored and either RongIM or its client is absent.
        if (!TextUtils.isEmpty(rcToken) && (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null)) {
            reconnect(rcToken);
        }
        // A new intent names its conversation anew: nothing of the previous one may stay.
        mTitle = mExtraJson = mTargetId = mHeadportrait = mCid = mStatus = mQuestion = null;
        if (intent.getExtras() != null) {
            // RongCloudEvent receives the raw extra before parsing, so it has it even if parsing
            // fails.
            mExtraJson = intent.getExtras().getString("extradata");
            RongCloudEvent.getInstance().setExtraData(mExtraJson);
            try {
                // Each getString throws on a missing key, so fields after the first missing one
                // keep their cleared or prior values; e.g. JSON without "status" still sets
                // target, title, portrait and cid but leaves status and question null and the type
                // unchanged.
                JSONObject jo = new JSONObject(mExtraJson);
                mTargetId = jo.getString("rc_uid");
                mTitle = jo.getString("username");
                mHeadportrait = jo.getString("headportrait");
                mCid = jo.getString("cid");
                mStatus = jo.getString("status");
                mQuestion = jo.getString("question");
                mConversationType = Conversation.ConversationType.valueOf(jo.getString("conversation").toUpperCase(Locale.getDefault()));
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        // The data URI is used only when the extra yielded no target: its query supplies title and
        // targetId, and its last path segment names the type.
        if (TextUtils.isEmpty(mTargetId)) {
            if (intent.getData() != null) {
                mTitle = intent.getData().getQueryParameter("title");
                mTargetId = intent.getData().getQueryParameter("targetId");
                mConversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.getDefault()));
            }
        }
        if (!TextUtils.isEmpty(mTitle))
            ((TextView) findViewById(R.id.fm_title_txt)).setText(mTitle);

        // Status "4" or "5" hides both the toggle and the end-chat button; any other value, null
        // included, shows them again, which matters because the views are reused across intents.
        if ("4".equals(mStatus) || "5".equals(mStatus)) {
            findViewById(android.R.id.toggle).setVisibility(View.GONE);
            findViewById(R.id.fm_end_chat).setVisibility(View.GONE);
        } else {
            findViewById(android.R.id.toggle).setVisibility(View.VISIBLE);
            findViewById(R.id.fm_end_chat).setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(mQuestion)) {
            mQuestionTextView.setText(mQuestion);
        } else {
            // Cleared explicitly so the previous conversation's question does not remain on
            // screen.
            mQuestionTextView.setText("");
        }

        // Registers the other side's name and portrait before the fragment loads the conversation.
        RongCloudEvent.getInstance().setUserInfo(mTargetId, mTitle, mHeadportrait);

        enterFragment(mConversationType, mTargetId);
    }

    /**
     * 加载 会话页面 ConversationFragment
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     */
    private void enterFragment(Conversation.ConversationType conversationType, String targetId) {
        try {
            ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);
            Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                    .appendPath("conversation").appendPath(conversationType.getName().toLowerCase())
                    .appendQueryParameter("targetId", targetId).build();
            fragment.setUri(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the back and end-chat views registered in onCreate are handled; other clicks are
        // ignored.
        if (v != null) {
            if (v.getId() == R.id.fm_back_btn) {
                finish();
            } else if (v.getId() == R.id.fm_end_chat) {
                showExitDialog();
            }
        }
    }

    /**
     * Asynchronous: init goes on to load the fragment before the connection completes, and only a
     * successful connect lets RongCloudEvent finish its setup; the other outcomes are just logged.
     */
    private void reconnect(String token) {
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                Logger.d(TAG, "reconnect--onTokenIncorrect");
            }

            @Override
            public void onSuccess(String userId) {
                Logger.d(TAG, "reconnect--onSuccess, userid: " + userId);
                RongCloudEvent.getInstance().initAfterConnect();
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                Logger.e(TAG, "reconnect--onError: " + e);
            }
        });
    }

    /**
     * The negative button only dismisses the dialog; the positive one fires endChat and then
     * closes the screen without waiting for the server.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(ConversationActivity.this).setTitle("是否确定结束当前对话")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setNegativeButton("否，继续对话", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("是，结束对话", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endChat();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Posts the account session values and the other side's id to consultation/endchat; the reply
     * is only logged and failures are dropped, so the screen closes either way.
     */
    final void endChat() {
        Map<String, String> params = new HashMap<>();
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        params.put("bduss", bduss);
        params.put("ptoken", ptoken);
        params.put("stoken", stoken);
        params.put("other_rc_uid", mTargetId);

        AsyncHttpClient client = new AsyncHttpClient();
        String url = Constants.getHttpUrl() + "consultation/endchat";
        client.post(null, url, new RequestParams(params), new HttpResponseHandler() {
            @Override
            protected void onSuccess(String result) {
                Logger.d(TAG, "endChat: " + result);
            }

            @Override
            protected void onFailure(Throwable error, String content) {
            }

            @Override
            protected void onFinish() {

            }
        });

    }
}
