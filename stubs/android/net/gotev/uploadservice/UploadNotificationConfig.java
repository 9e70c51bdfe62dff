// Stand-in for android-upload-service's UploadNotificationConfig (no notification is shown).
package net.gotev.uploadservice;

import android.app.PendingIntent;

public class UploadNotificationConfig {

    public UploadNotificationConfig() {
    }

    /**
     * The intent is dropped here; the library opens it when its notification is tapped.
     */
    public UploadNotificationConfig setClickIntent(PendingIntent clickIntent) {
        return this;
    }
}
