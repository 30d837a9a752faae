// Stand-in for the account SDK (com.baidu.sapi2): the share package's access to SapiAccount's fields.
package com.baidu.sapi2.share;

import com.baidu.sapi2.SapiAccount;

/** Reads and writes SapiAccount's package-private fields; implemented in SapiAccount's package. */
public abstract class AccountFieldBase {
    protected abstract String getSharedData(SapiAccount sapiAccount);

    protected abstract void setSharedData(SapiAccount sapiAccount, String sharedData);

    protected abstract String getSharedExtra(SapiAccount sapiAccount);

    protected abstract void setSharedExtra(SapiAccount sapiAccount, String sharedExtra);

    protected abstract String getSharedMeta(SapiAccount sapiAccount);

    protected abstract void setSharedMeta(SapiAccount sapiAccount, String sharedMeta);

    /** Copies other's state into sapiAccount. */
    protected abstract void copyFrom(SapiAccount sapiAccount, SapiAccount other);
}
