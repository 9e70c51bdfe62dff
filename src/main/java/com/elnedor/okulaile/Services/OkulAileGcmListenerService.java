/*
 * Turns each incoming GCM push into a status-bar notification, or into an in-app unread-count
 * update when the main screen is showing, and does so only while the user is signed in. onCreate
 * sets up the image loader, the time-ago helper and the mute flag, and on API 26 and up it creates
 * the channel that every notification is posted to. For each message, a NotificationModel is built
 * from the push bundle. The server's notification summary then replaces the model's text and
 * unread count, and an avatar may be downloaded as the large icon before the model reaches
 * SendNotification. A delivery receipt is posted for each message, separately from that chain.
 */
package com.elnedor.okulaile.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.TimeAgo;
import com.elnedor.okulaile.MainActivity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.NotificationModel;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OkulAileGcmListenerService extends GcmListenerService {

    private static final String TAG = "OAGcmListenerService";
    ImageLoader imageLoader;
    MainApplication _mainApp;
    TimeAgo _timeAgo;
    Resources _resources;
    /**
     * Read once in onCreate, so a later change to the muteNotifications setting is only seen by a
     * service instance created afterwards. It gates both the in-app sound and the notification
     * sound.
     */
    boolean _isCheckedMuteNotifications;

    NotificationManager notificationManager;
    /**
     * The same id is used by the channel created in onCreate and by every
     * NotificationCompat.Builder, so on API 26 and up the channel's light and vibration settings
     * apply to every notification posted here.
     */
    String channelId = "okulAile";

    @Override
    public void onCreate() {
        super.onCreate();
        _mainApp = (MainApplication) getApplication();
        _resources = _mainApp.getResources();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        _timeAgo = new TimeAgo(getApplication());
        _isCheckedMuteNotifications = _mainApp.GetBooleanData("muteNotifications");

        // api 26 +
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, "OkulAile Bildirimleri", importance);
            channel.setDescription("OkulAile bildirimlerini yönetin");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // Pattern in milliseconds: start at once, vibrate 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0,1000,500,1000});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

    }


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages that arrive while signed out are dropped entirely: no notification is shown and
        // no delivery receipt is sent.
        if (_mainApp.IsAuthenticated()) {
            sendNotification(data);
            // sendNotification only starts the summary request before returning, so the receipt is
            // sent without waiting for the notification to be shown.
            SendPushNotificationDelivered(data);
        }
    }

    /**
     * Bildirim özetini sunucudan alır, varsa avatarı yükler ve ardından bildirimi gösterir.
     * Özet alınamazsa bildirim gelen verilerle gösterilir.
     */
    private void sendNotification(final Bundle pushNotification) {

        // The model starts with the push bundle's values, which are what the user sees if the
        // summary request fails.
        final NotificationModel notificationModel = new NotificationModel(pushNotification);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("actionType", notificationModel.ActionType);
        intent.putExtra("redirectPath", notificationModel.RedirectPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 10 with FLAG_ONE_SHOT and FLAG_UPDATE_CURRENT, so a
        // newer pending intent's extras take the place of the older ones, and the intent can be
        // fired only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The request runs asynchronously. A request failure, a JSON error, and a finished or
        // failed avatar download each end in SendNotification with this same pending intent and
        // model.
        new OkulAileRequestTask(getApplication(), "/NotificationSummary", "GET", null, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A failed request reaches onSuccess with a null response. That throws here
                    // and is caught by the generic catch below, so the push-bundle text is still
                    // shown.
                    JSONObject responseData = response.getJSONObject("Data");
                    JSONObject notification = responseData.getJSONObject("notification");
                    int unReadNotificationCount = responseData.getInt("unReadNotificationCount");
                    String dt = notification.getString("dt");
                    // dts is optional and becomes the expanded body in NotificationBuilder. The
                    // other keys are required, and a missing one jumps to the JSONException catch.
                    // Fields assigned before that point keep their new values; later ones keep
                    // their push values.
                    if (notification.has("dts"))
                        notificationModel.SubText = notification.getString("dts");
                    notificationModel.CreateDateTimeAgo = notification.getString("cdf");
                    String avatarUrl = notification.getString("avatarUrlOriginal") + "/t";
                    notificationModel.Message = dt;
                    notificationModel.UnReadNotificationCount = unReadNotificationCount;
                    // Example: with 3 unread, a title T becomes "T - 3 yeni bildirim". With 0 or 1
                    // unread, the title is unchanged.
                    if (unReadNotificationCount > 1) {
                        notificationModel.Title += " - " + unReadNotificationCount + " yeni bildirim";
                    }
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        String url = _mainApp.getBaseOkulAileUrl() + avatarUrl;
                        imageLoader.loadImage(url, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                // The system large-icon size is in pixels. The avatar is stretched
                                // to it without keeping its aspect ratio and without filtering.
                                int largeIconHeight = (int) _resources.getDimension(android.R.dimen.notification_large_icon_height);
                                int largeIconWidth = (int) _resources.getDimension(android.R.dimen.notification_large_icon_width);

                                Bitmap cropped = Bitmap.createScaledBitmap(loadedImage, largeIconWidth, largeIconHeight, false);
                                notificationModel.LargeIcon = cropped;
                                SendNotification(pendingIntent, notificationModel);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // A failed download only loses the large icon; the notification
                                // still goes out.
                                SendNotification(pendingIntent, notificationModel);
                            }
                        });
                    } else {
                        SendNotification(pendingIntent, notificationModel);
                    }
                } catch (JSONException e) {
                    SendNotification(pendingIntent, notificationModel);
                } catch (Exception e) {
                    SendNotification(pendingIntent, notificationModel);
                }
            }

            @Override
            public void onFailure(String error) {

                SendNotification(pendingIntent, notificationModel);
            }
        }).execute();
    }

    /**
     * MainActivity açıksa okunmamış bildirim sayısını günceller ve ses çalar,
     * değilse sistem bildirimi oluşturur.
     */
    private void SendNotification(PendingIntent pendingIntent, NotificationModel notificationModel) {
        Boolean isActiveMainActivity = _mainApp.IsActivityActive(MainActivity.class);
        if (isActiveMainActivity) {
            MainActivity activity = (MainActivity) _mainApp.getCurrentActivity();
            // If MainActivity is reported active but no current activity is returned, nothing
            // happens: no count update, no sound and no system notification.
            if (activity != null) {
                activity.setNotifCount(notificationModel.UnReadNotificationCount);
                if (!_isCheckedMuteNotifications) {
                    playNotificationSound();
                }
            }
        } else {
            NotificationBuilder(pendingIntent, notificationModel);
        }
    }

    // Playing notification sound
    private void playNotificationSound() {
        // Falls back from the default notification sound to the alarm sound, then to the ringtone,
        // stopping at the first type that yields a playable Ringtone.
        if (!getNotificationRingTone(RingtoneManager.TYPE_NOTIFICATION)) {
            if (!getNotificationRingTone(RingtoneManager.TYPE_ALARM)) {
                getNotificationRingTone(RingtoneManager.TYPE_RINGTONE);
            }
        }
    }

    /**
     * Returns false when the device has no default URI for the type or no Ringtone can be made, so
     * the caller tries the next type. The Ringtone is played and not kept.
     */
    private boolean getNotificationRingTone(int ringToneType) {
        Uri ringTone = RingtoneManager.getDefaultUri(ringToneType);
        if (ringTone == null)
            return false;
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), ringTone);
        if (r == null)
            return false;
        r.play();
        return true;
    }

    private void NotificationBuilder(PendingIntent pendingIntent, NotificationModel notificationModel) {

        // The launcher badge is set before the empty-message check, so it updates even when no
        // notification is posted.
        ShortcutBadger.applyCount(getApplicationContext(), notificationModel.UnReadNotificationCount);
        if (TextUtils.isEmpty(notificationModel.Message))
            return;
        // The message may carry HTML markup. The Spanned form keeps that styling in the content
        // text and in the expanded lines.
        Spanned message = Html.fromHtml(notificationModel.Message);

        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(getApplication(), channelId)
                .setSmallIcon(notificationModel.Icon)
                .setShowWhen(false)
                .setColor(Color.parseColor("#00B0FF"))
                .setContentTitle(notificationModel.Title)
                .setContentText(message)
                .setAutoCancel(notificationModel.AutoCancel)
                .setContentIntent(pendingIntent);

        // With a SubText, the expanded view shows the SubText as its body and the message as its
        // summary. Without one, an inbox layout lists the message and the time-ago text as two
        // lines.
        if (!TextUtils.isEmpty(notificationModel.SubText)) {
            notificationBuilder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(notificationModel.SubText)
                            .setSummaryText(message)
                            .setBigContentTitle(notificationModel.Title));
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(notificationModel.Title);
            inboxStyle.addLine(message);
            inboxStyle.addLine(notificationModel.CreateDateTimeAgo);
            notificationBuilder.setStyle(inboxStyle);
        }

        if (notificationModel.LargeIcon != null) {
            notificationBuilder.setLargeIcon(notificationModel.LargeIcon);
        }

        // On API 26 and up the channel's own sound setting is used instead of setSound, so this
        // mute check only changes the sound on older versions.
        if (!_isCheckedMuteNotifications) {
            notificationBuilder.setSound(notificationModel.DefaultSoundUri);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());

    }

    private void SendPushNotificationDelivered(Bundle data) {
        String notificationId = data.getString("pushNotificationId");
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("deviceId", _mainApp.GetDeviceId()));
        parameters.add(new BasicNameValuePair("deviceOs", "android"));
        // The receipt is not followed up: both callbacks are empty, so a failed POST is neither
        // retried nor logged.
        new OkulAileRequestTask(getApplication(), "/NotificationDelivered/" + notificationId + "/edit", "POST", parameters, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onFailure(String error) {

            }
        }).execute();
    }
}
