// Stand-in for Crashlytics (Fabric crash reporting): writes a log line instead of reporting.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
