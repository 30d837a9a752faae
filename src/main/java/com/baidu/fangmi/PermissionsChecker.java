/*
 * Reports whether any of a list of runtime permissions is not granted. The check used depends on
 * the app's target SDK: the support ContextCompat check for M or later, and PermissionChecker
 * below that.
 */
package com.baidu.fangmi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

public class PermissionsChecker {
    private final Context mContext;

    public PermissionsChecker(Context context) {
        // Keeps only the application context, so the checker never holds on to an Activity passed
        // in.
        mContext = context.getApplicationContext();
    }

    private boolean lacksPermission(String permission) {
        // Stays 0 when the package lookup fails, which selects the pre-M PermissionChecker branch.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (targetSdkVersion >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(mContext, permission) !=
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return PermissionChecker.checkSelfPermission(mContext, permission) != PermissionChecker.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns true at the first permission that is not granted and skips the rest. An empty
     * argument list returns false.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }
}
