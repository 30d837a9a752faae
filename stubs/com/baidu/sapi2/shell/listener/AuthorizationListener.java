// Stand-in for the account SDK (com.baidu.sapi2): the listener told how a sign-in ended.
package com.baidu.sapi2.shell.listener;

/** Told by SapiWebView whether the sign-in succeeded. */
public abstract class AuthorizationListener {
    /** The user is signed in. */
    public abstract void onSuccess();

    /** The sign-in failed with this code and message. */
    public abstract void onFailed(int resultCode, String msg);
}
