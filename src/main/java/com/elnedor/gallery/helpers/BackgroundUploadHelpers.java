package com.elnedor.gallery.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.gotev.uploadservice.UploadNotificationConfig;

public class BackgroundUploadHelpers {
    // A tap on the upload notification opens activityClass with extras.
    public static UploadNotificationConfig BuildNotificationConfig(Context context, Class activityClass, int requestCode, Bundle extras) {
        Intent intent = new Intent(context, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        PendingIntent clickIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        UploadNotificationConfig config = new UploadNotificationConfig();
        config.setClickIntent(clickIntent);
        return config;
    }
}
