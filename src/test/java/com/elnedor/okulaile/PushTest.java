/*
 * Tests push registration and incoming push messages by building the registration, token-refresh
 * and message listener services directly and feeding them the intents a push delivery would carry.
 * The stub server records registrations and holds the school's notifications, with their read and
 * delivery flags, which the assertions read and change. The notification manager shadow, the badge
 * broadcasts, the bell view and the MediaPlayer instances collected in started show what the user
 * would see and hear. setUp runs before each test and prepares a fixed device id, an audible ring
 * stream, playable media and a launcher for badge broadcasts. push fixes title and text, so only
 * id, unread count and path vary between messages.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnedor.okulaile.Services.OkulAileGcmListenerService;
import com.elnedor.okulaile.Services.OkulAileGcmRegistrationService;
import com.elnedor.okulaile.Services.OkulAileInstanceIdListenerService;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Jobs 17 and 18: push registration and push messages, through the GCM stand-in's start intents. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Every MediaPlayer the app creates, in creation order, collected by the create listener in
     * setUp. playing() counts the ones that are started.
     */
    private final List<MediaPlayer> started = new ArrayList<>();
    /**
     * A fresh server for each test, set in setUp.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // A fixed ANDROID_ID, so the deviceId sent at registration is known.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The ringtone plays through MediaPlayer only when its stream is audible.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every data source gets media info (100 ms long, no preparation delay), so the ringtone
        // player can be prepared and started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> started.add(player));
        // A launcher that takes the badge broadcast.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    @Test
    public void signedInMainRegistersTheToken() throws Exception {
        MainActivity main = TestSupport.signedInMain();
        // Signing in makes MainActivity start the registration service. Robolectric only records
        // that start, so the test runs the service itself.
        register(shadowOf(main).getNextStartedService());
        TestSupport.waitFor(() -> server.Registrations.size() == 1);
        Map<String, String> r = server.Registrations.get(0);
        InstanceID iid = InstanceID.getInstance(app);
        // The token asked from InstanceID with null arguments must match the one the service sent.
        // The other fields come from the instance id, the fixed ANDROID_ID and the signed-in
        // member.
        assertEquals(iid.getToken(null, null, null), r.get("token"));
        assertEquals(iid.getId(), r.get("deviceAndroidGcmId"));
        assertEquals("a1b2c3d4", r.get("deviceId"));
        assertEquals("android", r.get("deviceOs"));
        assertEquals("7", r.get("MemberId"));
        // The sent token is also kept in MainApplication's saved data under deviceRegistrationId.
        assertEquals(r.get("token"), ((MainApplication) app).GetStringData("deviceRegistrationId"));
    }

    @Test
    public void tokenRefreshRegistersOnlyWhenSignedIn() {
        // Signed out, a refresh still starts the registration service, but nothing is sent and
        // nothing is stored.
        refreshToken();
        TestSupport.settle();
        assertEquals(0, server.Registrations.size());
        assertNull(((MainApplication) app).GetStringData("deviceRegistrationId"));

        TestSupport.signIn();
        refreshToken();
        TestSupport.waitFor(() -> server.Registrations.size() == 1);
        // Once signed in, the registration also carries the school's domain.
        assertEquals(TestSupport.DOMAIN, server.Registrations.get(0).get("Domain"));
    }

    @Test
    public void messageWhileAwayPostsANotificationThatOpensItsPath() {
        TestSupport.signIn();
        // The notification text holds HTML, and the posted notification must show it as plain
        // text.
        StubServer.Notification n = server.addNotification(TestSupport.DOMAIN, "2", "Yarın <b>gezi</b> var", "Sınıf öğretmeni");
        // An earlier notification, not tapped: the later one opens its own path.
        push(n.Id, "3", "/duvar");
        // The first push posts one notification and marks the server's notification as delivered.
        TestSupport.waitFor(() -> shadowOf(nm).size() == 1 && n.Delivered);
        Notification earlier = shadowOf(nm).getNotification(0);
        // The second push changes what sits in the first slot, so the wait is for a different
        // Notification object there.
        push(n.Id, "3");
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(0) != earlier);
        Notification posted = shadowOf(nm).getNotification(0);
        // The title joins the pushed title with the pushed unread count, 3. Text and big text come
        // from the server's notification, not from the pushed message.
        assertEquals("Demo Koleji - 3 yeni bildirim", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yarın gezi var", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sınıf öğretmeni", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        // The badge broadcast carries the same unread count.
        assertEquals(3, badge());

        // The tap's saved intent is replayed into a new MainActivity. It must load the path of the
        // second push, /notification, not /duvar.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        WebView web = main.findViewById(R.id.sosyal_webView);
        assertEquals("https://" + TestSupport.DOMAIN + "/notification", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void messageWithMainInFrontRingsAndCountsUnlessMuted() {
        // The count is static and kept from earlier tests; from 0, "2" shows only once the wall's own
        // count request is answered, so "3" below can come only from the pushed message's path.
        MainActivity.mNotifCount = 0;
        MainActivity main = TestSupport.signedInMain();
        TestSupport.waitFor(() -> bell(main).equals("2"));
        StubServer.Notification n = server.addNotification(TestSupport.DOMAIN, "2", "Yarın gezi var", null);
        // With MainActivity in front, the bell count follows the push and the ringtone starts
        // once.
        push(n.Id, "3");
        TestSupport.waitFor(() -> bell(main).equals("3") && n.Delivered);
        assertEquals(1, playing());

        ((MainApplication) app).SaveBooleanData("muteNotifications", true);
        server.addNotification(TestSupport.DOMAIN, "2", "Servis saati değişti", null);
        // Muted: the bell still moves to 4, but no new player starts.
        push("x", "4");
        TestSupport.waitFor(() -> bell(main).equals("4"));
        assertEquals(1, playing());
        // The notification manager holds none for either push while MainActivity is in front.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void messageRulesSignedOutSingleUnreadAndNoSummary() {
        StubServer.Notification n = server.addNotification(TestSupport.DOMAIN, "2", "Yarın gezi var", null);
        // Signed out, the push is dropped: nothing is posted and the server's notification stays
        // undelivered.
        push(n.Id, "3");
        TestSupport.settle();
        assertEquals(0, shadowOf(nm).size());
        assertFalse(n.Delivered);

        TestSupport.signIn();
        // Every other notification is marked read, so n is the only unread one, and its creation
        // time is set three hours back.
        for (StubServer.Notification old : server.school(TestSupport.DOMAIN).Notifications) old.Read = old != n;
        n.Created = LocalDateTime.now().minusHours(3).toString();
        push(n.Id, "3");
        TestSupport.waitFor(() -> shadowOf(nm).size() == 1);
        Notification posted = shadowOf(nm).getNotification(0);
        // With one unread notification, the title is the pushed title alone and the lines are its
        // text and how long ago it was created. The badge then shows the server's count, 1, not
        // the pushed 3.
        assertEquals("Demo Koleji", posted.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("Yarın gezi var", lines[0].toString());
        assertEquals("3 saat önce", lines[1].toString());
        assertEquals(1, badge());

        // Without the summary (session gone) the pushed title, text and count are shown.
        server.Sessions.clear();
        push(n.Id, "5");
        // Waiting for the badge to reach 5 shows the second message was handled, since the title
        // stays the same.
        TestSupport.waitFor(() -> badge() == 5);
        posted = shadowOf(nm).getNotification(0);
        assertEquals("Demo Koleji", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yeni bildirim", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void register(Intent intent) {
        assertEquals(OkulAileGcmRegistrationService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's onHandleIntent on the test thread before register
        // returns.
        Robolectric.buildIntentService(OkulAileGcmRegistrationService.class, intent).create().handleIntent();
    }

    private void refreshToken() {
        // The token-refresh service starts the registration service, and register picks that start
        // up from the application and runs it.
        Robolectric.buildService(OkulAileInstanceIdListenerService.class).create().startCommand(0, 1);
        register(shadowOf(app).getNextStartedService());
    }

    private void push(String id, String unread) {
        push(id, unread, "/notification");
    }

    private void push(String id, String unread, String path) {
        // The unread count is sent as a string. Title and message are fixed, so any posted text
        // that differs from them shows the server's copy was used.
        Intent intent = new Intent(app, OkulAileGcmListenerService.class)
                .putExtra("from", "sender")
                .putExtra("title", "Demo Koleji")
                .putExtra("message", "Yeni bildirim")
                .putExtra("actionType", "redirectPath")
                .putExtra("redirectPath", path)
                .putExtra("unReadNotificationCount", unread)
                .putExtra("pushNotificationId", id);
        Robolectric.buildService(OkulAileGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private int badge() {
        // Returns the count of the last badge broadcast, or -1 when none was sent or it had no
        // badge_count.
        int count = -1;
        for (Intent b : shadowOf(app).getBroadcastIntents())
            if (b.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) count = b.getIntExtra("badge_count", -1);
        return count;
    }

    private String bell(MainActivity main) {
        TextView count = main.getWindow().getDecorView().findViewById(R.id.hotlist_hot);
        // The count view may be missing from the window, in which case the bell reads as an empty
        // string.
        return count == null ? "" : count.getText().toString();
    }

    private int playing() {
        int count = 0;
        // Only players in STARTED state count, so one that has stopped or been released does not.
        for (MediaPlayer player : started)
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) count++;
        return count;
    }
}
