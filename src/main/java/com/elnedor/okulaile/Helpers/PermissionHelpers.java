/*
 * Checks runtime permissions and requests them when any is missing.
 */
package com.elnedor.okulaile.Helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionHelpers {
    public static boolean CheckPermission(Activity activity, String permission, int requestCode) {
        return CheckPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Below API 23 it returns true at once. On newer platforms, if any listed permission is not
     * granted, it requests all of them under requestCode and returns false. The outcome arrives
     * later in the activity's onRequestPermissionsResult.
     */
    public static boolean CheckPermissions(Activity activity, String[] permissions, int requestCode) {

        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        boolean requestNeeded = false;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestNeeded = true;
            }
        }

        if (requestNeeded) {
            RequestPermissions(activity, permissions, requestCode);
            return false;
        }
        return true;
    }


    /**
     * Activity.requestPermissions exists only from API 23, so this is marked for that level.
     * Callers reach it only after passing the SDK check.
     */
    @TargetApi(23)
    private static void RequestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
