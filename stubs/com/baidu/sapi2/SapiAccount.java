// Stand-in for the account SDK (com.baidu.sapi2): an account record with the data shared between apps.
package com.baidu.sapi2;

/** An account and the data shared with other apps for it. */
public class SapiAccount {
    String sharedData;
    String sharedExtra;
    String sharedMeta;

    /** Copies other's shared fields into this account. */
    void assignFrom(SapiAccount other) {
        sharedData = other.sharedData;
        sharedExtra = other.sharedExtra;
        sharedMeta = other.sharedMeta;
    }
}
