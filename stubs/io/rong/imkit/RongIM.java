// Stand-in for the RongCloud IM kit: connects locally (a token "token-<uid>" connects as <uid>) and
// keeps the user-info provider and cache. No messaging service.
package io.rong.imkit;

import android.content.Context;
import android.text.TextUtils;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

/** Entry point of the IM kit; getInstance() is null until init. */
public class RongIM {
    private static final String TOKEN_PREFIX = "token-";

    private static RongIM sInstance;
    private static RongIMClient sClient;
    private static UserInfoProvider sUserInfoProvider;
    private static boolean sCacheUserInfo;
    private static final Map<String, UserInfo> sUserInfoCache = new HashMap<>();

    /** Supplies user info the cache does not hold. */
    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    private RongIM() {
    }

    public static void init(Context context) {
        sInstance = new RongIM();
    }

    public static RongIM getInstance() {
        return sInstance;
    }

    /**
     * Connects with token, calling back at once: "token-" + uid connects as uid, any other token is
     * incorrect.
     */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        if (TextUtils.isEmpty(token) || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            callback.onTokenIncorrect();
            return;
        }
        String userId = token.substring(TOKEN_PREFIX.length());
        sClient = new RongIMClient();
        callback.onSuccess(userId);
    }

    /** Sets the provider; with isCacheUserInfo its answers are kept in the cache. */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        sUserInfoProvider = provider;
        sCacheUserInfo = isCacheUserInfo;
    }

    /** The client, or null until connected. */
    public RongIMClient getRongIMClient() {
        return sClient;
    }

    /** Puts userInfo in the cache, replacing what it held for that user. */
    public void refreshUserInfoCache(UserInfo userInfo) {
        sUserInfoCache.put(userInfo.getUserId(), userInfo);
    }

    /** The cached info for userId, else the provider's answer, else null. */
    public UserInfo getUserInfo(String userId) {
        UserInfo info = sUserInfoCache.get(userId);
        if (info == null && sUserInfoProvider != null) {
            info = sUserInfoProvider.getUserInfo(userId);
            if (info != null && sCacheUserInfo) {
                sUserInfoCache.put(userId, info);
            }
        }
        return info;
    }
}
