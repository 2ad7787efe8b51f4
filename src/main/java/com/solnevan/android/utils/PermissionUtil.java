/*
 * Checks runtime permissions and asks for them if any are missing.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {
    /**
     * Callers match this code in onRequestPermissionsResult to find the answer to the request made
     * here.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 0x111;
    /**
     * 检查权限是否授权
     */
    public static boolean checkPermission(Activity mContext, String[] permissions) {
        // Below API 23, permissions are granted at install, so the method returns true without
        // checking.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(String p : permissions) {
                if(mContext.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    // At the first denied permission it requests the whole array, not just the
                    // missing one, and reports false. The answer arrives later through the
                    // activity callback.
                    mContext.requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
                    return false;
                }
            }
        }
        return true;
    }
}
