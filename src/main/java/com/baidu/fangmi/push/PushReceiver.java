/*
 * Receives Baidu push service callbacks. A bind result is logged and its channel id is reported to
 * the app server along with the current account session values. Tag, unbind and pass-through
 * message callbacks only log, and any custom content is read as JSON for its mykey entry. Tapping
 * a notification opens FangMiActivity in a new or reset task. postChannelId is the only network
 * call; its reply is logged on success and ignored otherwise.
 */
package com.baidu.fangmi.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.Logger;
import com.baidu.sapi2.SapiAccountManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends PushMessageReceiver {
    /** TAG to Log */
    public static final String TAG = PushReceiver.class.getSimpleName();
    /**
     * 函数onBind接口参数解析描述: 用户向百度推送服务器注册的结果，并把channelId上报到服务器。
     *
     * @param context 上下文
     *
     * @param errorCode 错误码, 0表示绑定成功
     *
     * @param appid 百度推送服务器给应用分配的应用ID
     *
     * @param userId Push服务器分配的用户ID
     *
     * @param channelId Push服务器分配的通道ID
     *
     * @param requestId 请求ID
     */
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
            String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid=" + appid + " userId=" + userId
                + " channelId=" + channelId + " requestId=" + requestId;
        Logger.d(TAG, responseString);
        // Runs for every bind result, before errorCode is looked at, so the report does not depend
        // on the success check below.
        postChannelId(channelId);
        // 绑定成功
        if (errorCode == 0) {
            Logger.d(TAG, "绑定成功");
        }
    }

    /**
     * 函数onDelTags接口参数描述: 用户从百度推送服务器删除分组名的结果，只记录日志。
     *
     * @param context 上下文
     *
     * @param errorCode 错误码, 0表示成功
     *
     * @param sucessTags 成功删除的分组的列表
     *
     * @param failTags 删除失败的分组的列表
     *
     * @param requestId 请求ID
     */
    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
            String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode + " sucessTags=" + sucessTags + " failTags="
                + failTags + " requestId=" + requestId;
        Logger.d(TAG, responseString);
    }

    /**
     * 函数onListTags接口参数解释描述: 用户向tag列表的查询结果，只记录日志。
     *
     * @param context 上下文
     *
     * @param errorCode 错误码, 0表示成功
     *
     * @param tags 当前应用设置的Tag的列表
     *
     * @param requestId 请求ID
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags=" + tags;
        Logger.d(TAG, responseString);
    }

    /**
     * 函数 onMessage接口参数描述： 接受到推送下来的透传消息接口
     *
     * @param context 上下文
     *
     * @param message 推送的自定义的透传消息内容
     *
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        String messageString = "透传消息 message=\"" + message + "\" customContentString=" + customContentString;
        Logger.d(TAG, messageString);

        // TextUtils.isEmpty is true for both null and "", so parsing only runs on non-empty
        // content. Malformed JSON lands in the catch and only prints a stack trace.
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                // isNull is true both when mykey is absent and when it holds JSON null, so
                // getString is only reached when a real value is present.
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 函数onNotificationArrived: 接收到一条通知通过参数customContentString携带给应用的自定义内容 (用户自定义内容举例)
     *
     * @return 无
     */
    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContent) {
        String notifyString = "onNotificationArrived  title=\"" + title + "\" description=\"" + description
                + "\" customContent=" + customContent;
        Logger.d(TAG, notifyString);

        // 自定义内容的json串
        if (!TextUtils.isEmpty(customContent)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContent);
                String myvalue = null;
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContent) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\"" + description + "\" customContent="
                +customContent;
        Logger.d(TAG, notifyString);


        // The launch goes through the application context, not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required. RESET_TASK_IF_NEEDED lets an existing task for the
        // app be brought forward in a reset state.
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), FangMiActivity.class);
        // Marks this launch as coming from a notification tap, with the value "B".
        intent.putExtra("push","B");
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.getApplicationContext().startActivity(intent);

    }

    /**
     * 函数 onSetTags接口参数描述：用户在服务器上面为应用设置Tag的结果
     *
     * @return 无
     */
    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
            String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode + " sucessTags=" + sucessTags + " failTags="
                + failTags + " requestId=" + requestId;
        Logger.d(TAG, responseString);

    }

    /**
     * 函数 onUnbind接口参数描述：用户向百度推送服务器注销的结果
     *
     * @return 无
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
        Logger.d(TAG, responseString);
        // 解绑定成功
        if (errorCode == 0) {
            Logger.d(TAG, "解绑成功");
        }
    }

    /**
     * Builds a map of the bduss, ptoken and stoken session values from SapiAccountManager plus
     * channel_id. It posts the map asynchronously to user/postchannelid under
     * Constants.getHttpUrl(). The method returns before any reply, and nothing is retried.
     */
    private void postChannelId(String channelId) {

        Map<String, String> params = new HashMap<String, String>();

        // Read on each call, so the report carries whatever session is current when the bind
        // callback arrives.
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        String ptoken = SapiAccountManager.getInstance().getSession("ptoken");
        String stoken = SapiAccountManager.getInstance().getSession("stoken");
        params.put("bduss", bduss);
        params.put("ptoken", ptoken);
        params.put("stoken", stoken);
        params.put("channel_id", channelId);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, Constants.getHttpUrl() + "user/postchannelid", new RequestParams(params),
                new HttpResponseHandler() {
                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onSuccess(String response) {
                        Logger.d(TAG, "postChannelId------" + response);
                    }

                    @Override
                    protected void onFailure(Throwable error, String content) {
                    }
                });
    }
}
