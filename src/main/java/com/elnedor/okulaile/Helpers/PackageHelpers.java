/*
 * Builds a version label from the package's version code and version name.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageHelpers{
    public static String GetVersion(Application application){
        try{
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // For example, versionCode 12 with versionName "1.3.0" gives "v12 - 1.3.0". If the
            // package name is not found, the result is "".
            String version = "v"+pInfo.versionCode+" - "+pInfo.versionName;

            return version;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }

    }
}
