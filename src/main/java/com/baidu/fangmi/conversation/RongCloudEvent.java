/*
 * Keeps one process-wide object that the IM asks for user info. Callers add users with
 * setUserInfo, which fills a local map and also pushes the entry into the IM's cache, and
 * getUserInfo answers from that map. It should be registered with init and again with
 * initAfterConnect once the IM is connected.
 */
package com.baidu.fangmi.conversation;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Glue to the IM SDK: gives the IM the names and portraits of chat partners that the pages and
 * the conversation screen hand in, and keeps the open conversation's extra data.
 */
public class RongCloudEvent implements RongIM.UserInfoProvider {

    /**
     * Created lazily under the class lock in getInstance, so all callers share one map.
     */
    private static RongCloudEvent sRongCloudEvent;

    /**
     * Keyed by user id; a second setUserInfo for the same id replaces the first.
     */
    private Map<String, UserInfo> mUserInfos = new HashMap<String, UserInfo>();

    /**
     * The last value given to setExtraData; each call replaces it.
     */
    private String mExtraData;

    public static synchronized RongCloudEvent getInstance() {
        if (sRongCloudEvent == null) {
            sRongCloudEvent = new RongCloudEvent();
        }
        return sRongCloudEvent;
    }

    /**
     * Registers this object as the IM's user-info provider.
     */
    public void init(Context context) {
        RongIM.setUserInfoProvider(this, true);
    }

    /**
     * Hands the provider to the IM again once a client is connected.
     */
    public void initAfterConnect() {
        RongIM.setUserInfoProvider(this, true);
    }

    /**
     * Caches the user and refreshes the IM's copy, so the conversation shows this name.
     */
    public void setUserInfo(String id, String name, String portrait) {
        // A null or empty portrait becomes a null Uri rather than a parse of an empty string.
        UserInfo userInfo = new UserInfo(id, name, TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
        mUserInfos.put(id, userInfo);
        // The local map is updated even when the IM has no instance yet; only the refresh is
        // skipped then.
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().refreshUserInfoCache(userInfo);
        }
    }

    public void setExtraData(String extraData) {
        mExtraData = extraData;
    }

    @Override
    public UserInfo getUserInfo(String userId) {
        // Returns null for any id never given to setUserInfo.
        return mUserInfos.get(userId);
    }
}
