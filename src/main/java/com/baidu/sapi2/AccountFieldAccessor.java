/*
 * Subclass of AccountFieldBase through which other code reads and writes three string fields of
 * SapiAccount and copies one account into another, each override touching the account directly.
 */
package com.baidu.sapi2;

import com.baidu.sapi2.share.AccountFieldBase;

// Gives the share package access to SapiAccount's package-private fields.
final class AccountFieldAccessor extends AccountFieldBase {
    @Override
    protected String getSharedData(SapiAccount sapiAccount) {
        return sapiAccount.sharedData;
    }

    @Override
    protected void copyFrom(SapiAccount sapiAccount, SapiAccount other) {
        // Hands the whole copy to SapiAccount.assignFrom, so which fields move is decided there.
        sapiAccount.assignFrom(other);
    }

    @Override
    protected void setSharedData(SapiAccount sapiAccount, String sharedData) {
        // Stores the value exactly as given, with no check or conversion.
        sapiAccount.sharedData = sharedData;
    }

    @Override
    protected String getSharedExtra(SapiAccount sapiAccount) {
        return sapiAccount.sharedExtra;
    }

    @Override
    protected void setSharedExtra(SapiAccount sapiAccount, String sharedExtra) {
        sapiAccount.sharedExtra = sharedExtra;
    }

    @Override
    protected String getSharedMeta(SapiAccount sapiAccount) {
        return sapiAccount.sharedMeta;
    }

    @Override
    protected void setSharedMeta(SapiAccount sapiAccount, String sharedMeta) {
        sapiAccount.sharedMeta = sharedMeta;
    }
}
