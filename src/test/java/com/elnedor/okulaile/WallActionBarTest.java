/*
 * Checks how MainActivity's action bar and options menu follow calls from the page's script bridge
 * and menu taps, with a real sign-in against the stub server. wall builds the activity and waits
 * for the unread count. fromPage calls the registered bridge object on a second thread, then idles
 * the main looper so the posted UI work lands. loaded reads the last URL or javascript: call the
 * WebView received. Menu taps are checked by that URL, by extra headers, by the next started
 * activity, or by dialogs.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;

import com.elnedor.okulaile.Services.OkulAileGcmRegistrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** Jobs 7, 8, 9 and 13: the page-driven action bar, the options menu with log off, the badge and the update check. */
@RunWith(RobolectricTestRunner.class)
public class WallActionBarTest {

    private static final String BASE = "https://" + TestSupport.DOMAIN;

    /** The signed-in wall once its unread count has come back (that redraws the menu). */
    private static MainActivity wall(Intent signedIn) {
        // mNotifCount is static; setting it to -1 first means the wait ends only on a count
        // fetched for this activity, not one left from an earlier test.
        MainActivity.mNotifCount = -1;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
        TestSupport.waitFor(() -> MainActivity.mNotifCount >= 0);
        return main;
    }

    private static WebView web(MainActivity main) {
        return main.findViewById(R.id.sosyal_webView);
    }

    private static String loaded(MainActivity main) {
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    /** Runs the calls on another thread, as the page's script bridge does, then lets the posted work run. */
    private static void fromPage(MainActivity main, Jsinterface calls) throws InterruptedException {
        // The bridge is taken from the WebView's registered interfaces under the name the page
        // uses, so calls reach the same instance a page would.
        MainActivity.SuJsinterface js = (MainActivity.SuJsinterface) shadowOf(web(main)).getJavascriptInterface("suJsinterface");
        Thread bridge = new Thread(() -> calls.run(js));
        bridge.start();
        bridge.join();
        // The thread is joined before idling: the bridge posts its work to the main looper, which
        // runs here only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Jsinterface {
        void run(MainActivity.SuJsinterface js);
    }

    @Test
    public void pageShowsItemsTitleAndSubMenu() throws Exception {
        TestSupport.server();
        MainActivity main = wall(TestSupport.signIn());
        Menu menu = main._menu;
        fromPage(main, js -> {
            // The third argument names the script function the back item calls, as the first back
            // tap below shows.
            js.actionBarMenuItemSetVisible("back", true, "messageBackToRoom");
            js.actionBarMenuItemSetVisible("newmessage", true, "");
            js.setActionBarTitle("Mesajlar");
            // Adds a page item with id 501, which also makes the sub menu item visible.
            js.addMenuItem("Arşiv", "/messaging/archive", 501, 1);
        });
        assertTrue(menu.findItem(R.id.action_back).isVisible());
        assertTrue(menu.findItem(R.id.action_newmessages).isVisible());
        assertFalse(menu.findItem(R.id.action_select).isVisible());
        assertEquals("Mesajlar", main.getTitle().toString());
        assertTrue(menu.findItem(R.id.action_submenu).isVisible());
        assertEquals("Arşiv", menu.findItem(501).getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.action_back);
        assertEquals("javascript:messageBackToRoom()", loaded(main));
        // The second back tap falls back to hideMainSubMenu, so the page's function is used only
        // once.
        shadowOf(main).clickMenuItem(R.id.action_back);
        assertEquals("javascript:hideMainSubMenu()", loaded(main));

        // Picking a page item loads its path under the base URL and resets the bar: back, new
        // message and sub menu hide, and the added item is removed.
        menu.performIdentifierAction(501, 0);
        assertEquals(BASE + "/messaging/archive", loaded(main));
        assertFalse(menu.findItem(R.id.action_back).isVisible());
        assertFalse(menu.findItem(R.id.action_newmessages).isVisible());
        assertFalse(menu.findItem(R.id.action_submenu).isVisible());
        assertNull(menu.findItem(501));

        fromPage(main, js -> js.addMenuItem("Taslaklar", "/messaging/drafts", 502, 2));
        assertTrue(menu.findItem(R.id.action_submenu).isVisible());
        // removeAllMenuItem clears page items and hides the sub menu again.
        fromPage(main, js -> js.removeAllMenuItem());
        assertFalse(menu.findItem(R.id.action_submenu).isVisible());
        assertNull(menu.findItem(502));
    }

    @Test
    public void pageSwitchesHomeUpPullRefreshAndOpensThePicker() throws Exception {
        TestSupport.server();
        MainActivity main = wall(TestSupport.signIn());
        View pull = main.findViewById(R.id.ptr_layout);
        fromPage(main, js -> {
            // The flags arrive as the strings "true" and "false", as a script passes them.
            js.setDisplayHomeAsUpEnabled("false");
            js.setPullRefrehEnabled("false");
        });
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(pull.isEnabled());
        fromPage(main, js -> js.setDisplayHomeAsUpEnabled("true"));
        assertNotEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // A new navigation through the WebViewClient turns pull to refresh back on.
        shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), BASE + "/messaging");
        assertTrue(pull.isEnabled());

        // callMethod names a MainActivity method by string; mediaPickerDialog first asks for three
        // permissions with request code 10 before showing anything.
        fromPage(main, js -> js.callMethod("mediaPickerDialog"));
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        assertEquals(3, asked.requestedPermissions.length);
        assertFalse(main.mediaPickerDialog.isShowing());
        // One denied result among the three is enough to refuse with the toast, and the dialog
        // stays hidden.
        main.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertEquals(main.getString(R.string.permission_request_mediaPickerDialog_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.mediaPickerDialog.isShowing());

        // Both the granted state and an all-granted result array are set before the dialog is
        // expected to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{0, 0, 0});
        assertTrue(main.mediaPickerDialog.isShowing());
        assertTrue(main.mediaPickerDialog.findViewById(R.id.open_gallery).isShown());
    }

    @Test
    public void optionsMenuLoadsPagesRunsScriptsAndOpensScreens() {
        TestSupport.server();
        MainActivity main = wall(TestSupport.signIn());
        // Each pair maps a menu id to the path it loads; every load must carry su-platform:
        // android.
        Object[][] pages = {{R.id.action_updateinfo, "/ymembersettings/me/edit"}, {R.id.action_wall, "/duvar"},
                {R.id.action_messages, "/messaging"}, {R.id.notification_count, "/notification"}};
        for (Object[] p : pages) {
            shadowOf(main).clickMenuItem((Integer) p[0]);
            assertEquals(BASE + p[1], loaded(main));
            assertEquals("android", shadowOf(web(main)).getLastAdditionalHttpHeaders().get("su-platform"));
        }
        // These items run page script instead of loading pages; android.R.id.home is the up arrow.
        Object[][] scripts = {{R.id.action_newmessages, "newMessage()"}, {R.id.action_select, "hideModalBox()"},
                {android.R.id.home, "showMainMenu(true)"}, {R.id.action_back, "hideMainSubMenu()"}};
        for (Object[] s : scripts) {
            shadowOf(main).clickMenuItem((Integer) s[0]);
            assertEquals("javascript:" + s[1], loaded(main));
        }
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        // The feedback call embeds the SDK level reported under Robolectric and device data;
        // passing loaded as the message prints the actual URL if the check fails.
        assertTrue(loaded(main), loaded(main).startsWith("javascript:openSuportForm('android-phone','sdkVersion=35;device="));

        Object[][] screens = {{R.id.action_settings, SettingsActivity.class}, {R.id.action_speedtest, SpeedTestActivity.class},
                {R.id.action_info, AboutActivity.class}};
        for (Object[] s : screens) {
            shadowOf(main).clickMenuItem((Integer) s[0]);
            assertEquals(((Class<?>) s[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logOffDeletesTheRegistrationAndSignsOut() {
        StubServer server = TestSupport.server();
        MainActivity main = wall(TestSupport.signIn());
        MainApplication app = (MainApplication) main.getApplication();
        // Runs the registration service once, so the server holds one push registration for log
        // off to delete.
        Robolectric.buildIntentService(OkulAileGcmRegistrationService.class,
                new Intent(app, OkulAileGcmRegistrationService.class)).create().handleIntent();
        TestSupport.waitFor(() -> server.Registrations.size() == 1);

        shadowOf(main).clickMenuItem(R.id.action_logoff);
        // Local sign-in state is cleared at once; the server-side registration delete and the
        // domain reset finish later, hence the wait below.
        assertFalse(app.IsAuthenticated());
        assertNull(app.GetStringData("oaCookieData"));
        assertEquals(LogonOnBoardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        TestSupport.waitFor(() -> server.Registrations.isEmpty() && app.getOkulAileDomain() == null);
        assertNull(CookieManager.getInstance().getCookie(BASE));
    }

    private static TextView badge(MainActivity main) {
        // The badge text sits inside the notification item's action view, not in the item title.
        return MenuItemCompat.getActionView(main._menu.findItem(R.id.notification_count)).findViewById(R.id.hotlist_hot);
    }

    @Test
    public void badgeShowsTheUnreadCountUntilNotificationsAreOpened() {
        StubServer server = TestSupport.server();
        server.addNotification(TestSupport.DOMAIN, "2", "Yarın okul tatil", null);
        MainActivity main = wall(TestSupport.signIn());
        // With the added notification the count is 3, so the seed data supplies the rest.
        assertEquals("3", badge(main).getText().toString());
        assertEquals(View.VISIBLE, badge(main).getVisibility());

        MenuItemCompat.getActionView(main._menu.findItem(R.id.notification_count)).findViewById(R.id.hotlist_bell).performClick();
        assertEquals(BASE + "/notification", loaded(main));
        // Idles five seconds of looper clock so delayed work runs before the reset to 0 is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0", badge(main).getText().toString());
        assertEquals(View.GONE, badge(main).getVisibility());
    }

    @Test
    public void updateFeedShowsOptionalForcedOrNoDialog() {
        StubServer server = TestSupport.server();
        Intent signedIn = TestSupport.signIn();
        // Set after sign-in, so only the new MainActivity's check sees these values; across the
        // three cases, 6.0/4.0 gives an optional dialog, 6.0/6.0 a forced one and 5.0/4.0 none.
        server.setUpdateVersions(6.0, 4.0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_dialog_title), shadowOf(optional).getTitle().toString());
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(optional).isCancelable());
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store page for the app's package.
        assertEquals("market://details?id=com.elnedor.okulaile.ulugbey", shadowOf(main).getNextStartedActivity().getDataString());

        server.setUpdateVersions(6.0, 6.0);
        Robolectric.buildActivity(MainActivity.class, signedIn).setup();
        // Waits for a new dialog object, since the optional one stays the latest until another
        // appears.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != optional);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.forceupdate_dialog_title), shadowOf(forced).getTitle().toString());
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());

        server.setUpdateVersions(5.0, 4.0);
        Robolectric.buildActivity(MainActivity.class, signedIn).setup();
        // With no dialog expected there is nothing to wait on, so settle idles for a fixed time;
        // the latest dialog must still be the forced one.
        TestSupport.settle();
        assertSame(forced, ShadowAlertDialog.getLatestAlertDialog());
    }
}
