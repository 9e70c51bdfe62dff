/*
 * Turns a push message's data bundle into the values a notification needs, with fixed defaults for
 * the small icon, auto-cancel and the system's default notification sound. The constructor reads
 * only those five keys, so SubText, CreateDateTimeAgo and LargeIcon stay unset until something
 * assigns them.
 */
package com.elnedor.okulaile.Models;

import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.elnedor.okulaile.R;

/**
 * A push message as a notification. Filled from the message keys title, message, actionType,
 * redirectPath and unReadNotificationCount; the summary request fills the rest.
 */
public class NotificationModel {
    public String Title;
    public String Message;
    public String SubText;
    public String CreateDateTimeAgo;
    public String ActionType;
    public String RedirectPath;
    public int UnReadNotificationCount;
    public Bitmap LargeIcon;
    public int Icon = R.drawable.notificationlogo;
    public boolean AutoCancel = true;
    public Uri DefaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    public NotificationModel(Bundle data) {
        Title = data.getString("title");
        Message = data.getString("message");
        ActionType = data.getString("actionType");
        RedirectPath = data.getString("redirectPath");
        try {
            // Integer.parseInt throws NumberFormatException both for a missing key, which arrives
            // as null, and for text such as "abc" or " 3" with a space, so every such value falls
            // back to 0.
            UnReadNotificationCount = Integer.parseInt(data.getString("unReadNotificationCount"));
        } catch (NumberFormatException e) {
            UnReadNotificationCount = 0;
        }
    }
}
