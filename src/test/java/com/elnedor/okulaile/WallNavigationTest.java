/*
 * Drives MainActivity's WebView under Robolectric by calling the WebViewClient, WebChromeClient
 * and DownloadListener callbacks the activity installs. It then reads the outcome from Robolectric
 * shadows: started activities, loaded URLs and headers, dialogs, toasts and download requests.
 * Most tests start with TestSupport.server() and a signed-in MainActivity, then feed URLs through
 * route(). Links the WebView keeps are checked with assertLoadedWithHeaders. Network tests swap
 * the shadowed ConnectivityManager's active network and send the connectivity broadcast, idling
 * the main looper so the activity's receiver has run before the asserts.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnedor.okulaile.Helpers.StringHelpers;
import com.elnedor.video.Activities.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Jobs 6, 11 and 12: the wall's links, back, refresh, file input, downloads and network changes. */
@RunWith(RobolectricTestRunner.class)
public class WallNavigationTest {

    /**
     * Prefix for the in-app URLs. The download test builds its own http URL and expects it to be
     * queued in this https form.
     */
    private static final String BASE = "https://" + TestSupport.DOMAIN;

    private static WebView web(Activity main) {
        return main.findViewById(R.id.sosyal_webView);
    }

    /** Follows a link as the WebView does; returns the screen it opened (null when it stayed in the WebView). */
    private static IntentForResult route(MainActivity main, String url) {
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        // The loop above drains starts left by earlier steps, so whatever is returned belongs to
        // this URL. The assert requires every routed URL to be overridden, even the ones the app
        // then loads itself with headers.
        assertTrue(shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), url));
        // Discards the head of the plain started-activity queue. The result comes from the
        // for-result queue, which also lists plain starts with request code -1, as routingRules
        // checks.
        shadowOf(main).getNextStartedActivity();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Passes only when the most recent load is this URL and it carried an su-platform header equal
     * to "android".
     */
    private static void assertLoadedWithHeaders(Activity main, String url) {
        assertEquals(url, shadowOf(web(main)).getLastLoadedUrl());
        assertEquals("android", shadowOf(web(main)).getLastAdditionalHttpHeaders().get("su-platform"));
    }

    @Test
    public void wallLinksOpenNativeScreensOrReloadWithHeaders() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();

        IntentForResult picture = route(main, BASE + "/yalbumpicture/31/a.jpg");
        assertEquals(GalleryImageActivity.class.getName(), picture.intent.getComponent().getClassName());
        assertEquals(BASE + "/yalbumpicture/31/a.jpg", picture.intent.getStringExtra("pictureUrl"));

        IntentForResult album = route(main, BASE + "/sube/1/yalbum/5?showUpload=true");
        assertEquals(ImageGallery.class.getName(), album.intent.getComponent().getClassName());
        // showUpload=true makes the album open for a result with request code 222. Without it, as
        // in routingRules, the album is a plain start with code -1.
        assertEquals(222, album.requestCode);
        assertEquals(BASE + "/sube/1/yalbum/5?showUpload=true", album.intent.getStringExtra("gallery_url"));

        IntentForResult video = route(main, BASE + "/sube/3/yvideo?action=videoupload&subeId=3");
        assertEquals(VideoActivity.class.getName(), video.intent.getComponent().getClassName());
        // subeId and action are copied from the query string of the video link.
        assertEquals("3", video.intent.getStringExtra("subeId"));
        assertEquals("videoupload", video.intent.getStringExtra("action"));

        // A stale title, so the next asserts prove that a link kept in the WebView resets the
        // title to app_title.
        main.setTitle("Eski");
        // /messaging matches no native screen, so route returns null and the WebView loads the
        // page itself with the headers.
        assertNull(route(main, BASE + "/messaging"));
        assertLoadedWithHeaders(main, BASE + "/messaging");
        assertEquals(main.getString(R.string.app_title), main.getTitle().toString());
    }

    @Test
    public void appLinkOpensTheWallSignedIn() {
        TestSupport.server();
        TestSupport.signIn();
        // A browsable VIEW link in the okulaile scheme; the manifest must resolve it to exactly
        // one activity, MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("okulaile://app?type=200")).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // queryIntentActivities only finds the handler. The component is set by hand so that
        // buildActivity launches that activity with the link's data.
        link.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // type=200 sends the wall to the pay-redirect address.
        assertLoadedWithHeaders(main, BASE + "/duvar/?redirectPay=true");

        // A link without a type opens the start page.
        link.setData(Uri.parse("okulaile://app"));
        main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertLoadedWithHeaders(main, BASE + "/duvar");
    }

    @Test
    public void routingRules() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();

        IntentForResult album = route(main, BASE + "/sube/1/yalbum/5");
        assertEquals(ImageGallery.class.getName(), album.intent.getComponent().getClassName());
        // A plain album link starts without a result, so Robolectric records request code -1.
        assertEquals(-1, album.requestCode);
        // Album edit and new pages, a video upload link without subeId, and a mailto link all stay
        // in the WebView and are loaded there.
        for (String stays : new String[]{BASE + "/sube/1/yalbum/5/edit", BASE + "/sube/1/yalbum/new",
                BASE + "/sube/3/yvideo?action=videoupload", "mailto:okul@example.com"}) {
            assertNull(stays, route(main, stays));
            assertEquals(stays, shadowOf(web(main)).getLastLoadedUrl());
        }

        // Worked example from the expected values: a$000$b$002$1$001$c$002$2 becomes a?b=1&c=2.
        // Here $000 gives ?, $002 gives = and $001 gives &.
        IntentForResult path = route(main, BASE + "/duvar?action=videoUploadForUploadPath&uploadPath=a$000$b$002$1$001$c$002$2");
        assertEquals(VideoActivity.class.getName(), path.intent.getComponent().getClassName());
        assertEquals("a?b=1&c=2", path.intent.getStringExtra("uploadPath"));
        assertEquals("videoUploadForUploadPath", path.intent.getStringExtra("action"));

        // Payment and support hosts leave the app: each becomes an ACTION_VIEW intent carrying the
        // unchanged URL.
        for (String outside : new String[]{"https://odeme.okulaile.com/pay?id=4", "https://odeme.quupengine.com/x",
                "https://okulaile.musteriyonetimi.com/destek"}) {
            IntentForResult browser = route(main, outside);
            assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
            assertEquals(outside, browser.intent.getDataString());
        }
    }

    @Test
    public void resetRedirectAndSignedOutLogonLeaveTheWall() {
        TestSupport.server();
        Intent signedIn = TestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
        // reset=ck on the wall starts Logon2Activity at fragment index 1, toasts password_changed
        // and finishes the wall.
        IntentForResult logon = route(main, BASE + "/duvar?reset=ck");
        assertEquals(Logon2Activity.class.getName(), logon.intent.getComponent().getClassName());
        assertEquals(1, logon.intent.getIntExtra("fragmentIndex", 0));
        assertEquals(main.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
        // While an auth cookie is set, /logon stays in the WebView.
        assertNull(route(main, BASE + "/logon"));
        assertLoadedWithHeaders(main, BASE + "/logon");
        ((MainApplication) main.getApplication()).setOkulAileAuthCookie(null);
        // With the auth cookie cleared, the same link opens LogonOnBoardingActivity and the wall
        // finishes.
        IntentForResult onboarding = route(main, BASE + "/logon");
        assertEquals(LogonOnBoardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void foreignHostsAskBeforeLeaving() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        WebViewClient client = shadowOf(web(main)).getWebViewClient();
        // The app's domain, the local offline asset and the payment host all start without a
        // prompt.
        for (String own : new String[]{BASE + "/duvar", "file:///android_asset/offline.html", "https://odeme.okulaile.com/pay"})
            client.onPageStarted(web(main), own, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Any other host raises a confirmation dialog first. Its positive button opens the URL as
        // an outside intent.
        client.onPageStarted(web(main), "https://www.example.org/haber", null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yönlendiriliyorsunuz", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.example.org/haber", shadowOf(main).getNextStartedActivity().getDataString());

        // An intent link for an app that is not installed keeps the wall open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric refuses intents that no activity resolves. The
        // zxing link therefore fails, and the app shows the error toast asserted below instead of
        // crashing.
        client.onPageStarted(web(main), "intent://scan/#Intent;scheme=zxing;end", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bir problem oluştu ve adres açılamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheHistoryAndLeavesOnTheWall() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        ShadowWebView shadow = shadowOf(web(main));
        route(main, BASE + "/messaging");
        shadow.pushEntryToHistory(BASE + "/duvar");
        shadow.pushEntryToHistory(BASE + "/messaging");

        // With history entries present, back calls goBack and the wall stays open.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(1, shadow.getGoBackInvocations());
        // Reporting the start page through onPageStarted makes the app reload /duvar with headers.
        shadow.getWebViewClient().onPageStarted(web(main), BASE + "/duvar", null);
        assertLoadedWithHeaders(main, BASE + "/duvar");

        // Back on the wall page finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsAndSlowPagesShowTheSpinner() throws Exception {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        route(main, BASE + "/messaging");
        SwipeRefreshLayout pull = main.findViewById(R.id.ptr_layout);
        // SwipeRefreshLayout exposes no getter for its listener. The private mListener field is
        // read by reflection and invoked as a pull would invoke it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The refresh clears the cache and reloads this history entry, although loadUrl never
        // loaded it.
        shadowOf(web(main)).pushEntryToHistory(BASE + "/messaging?sayfa=2");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        assertTrue(shadowOf(web(main)).wasClearCacheCalled());
        assertLoadedWithHeaders(main, BASE + "/messaging?sayfa=2");

        WebViewClient client = shadowOf(web(main)).getWebViewClient();
        // A page start does not show the spinner at once: after one second of looper time it is
        // still off.
        client.onPageStarted(web(main), BASE + "/messaging", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(pull.isRefreshing());
        // The looper advances only two seconds in all, so the spinner that appears next depends on
        // the three seconds of real time slept here.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pull.isRefreshing());
        // onPageFinished hides the spinner again.
        client.onPageFinished(web(main), BASE + "/messaging");
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void pageFileInputGetsOneSeveralCapturedOrNoFiles() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        // An album edit page stays in the WebView, which is where the page's file input is used.
        route(main, BASE + "/sube/12/yalbum/3/edit");
        Uri one = Uri.parse("content://media/external/images/media/1");
        Uri two = Uri.parse("content://media/external/images/media/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(clip);
        String camera = "camera";
        // Each row holds a result code, result data and the expected URIs. The rows are: one data
        // URI; a two-item ClipData; OK with no data, meaning the camera marker; and cancel,
        // expecting null.
        Object[][] cases = {{Activity.RESULT_OK, new Intent().setData(one), new Uri[]{one}},
                {Activity.RESULT_OK, several, new Uri[]{one, two}},
                {Activity.RESULT_OK, null, camera},
                {Activity.RESULT_CANCELED, null, null}};
        for (Object[] c : cases) {
            // Starts non-null, so the cancel row proves the callback was really called with null.
            AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[0]);
            assertTrue(shadowOf(web(main)).getWebChromeClient().onShowFileChooser(web(main), got::set, null));
            IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(2888, chooser.requestCode);
            assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            shadowOf(main).receiveResult(chooser.intent, (Integer) c[0], (Intent) c[1]);
            // camera is compared by identity. Only the marker row expects the URI held in
            // suWebViewBuilder.mCapturedImageURI.
            assertArrayEquals(c[2] == camera ? new Uri[]{main.suWebViewBuilder.mCapturedImageURI} : (Uri[]) c[2], got.get());
        }
        // That held URI points at IMG_<digits>.jpg inside an OkulAileUploadFileFolder directory.
        assertTrue(main.suWebViewBuilder.mCapturedImageURI.getPath().matches(".*/OkulAileUploadFileFolder/IMG_\\d+\\.jpg"));
    }

    @Test
    public void pageDownloadAsksForStorageThenQueuesWithTheSessionCookie() throws Exception {
        StubServer server = TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        DownloadListener listener = shadowOf(web(main)).getDownloadListener();
        String url = "http://" + TestSupport.DOMAIN + "/dosya/0";
        String disposition = "attachment; filename=\"rapor.pdf\"";
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));

        // Without the storage permission nothing is queued. Instead the app requests
        // WRITE_EXTERNAL_STORAGE with request code 20.
        listener.onDownloadStart(url, "UA", disposition, "application/pdf", 10);
        assertEquals(0, downloads.getRequestCount());
        assertEquals(20, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Granting through the callback only shows a toast. The first download is never queued,
        // which is why the count below is 2 and not 3.
        main.onRequestPermissionsResult(20, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.permission_request_downloadmanager_success_message), ShadowToast.getTextOfLatestToast());

        // Grants the permission in the shadow application, so the second attempt goes straight to
        // the DownloadManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // An earlier failed download stays listed; the page's thread is not held until the end.
        long earlier = main.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse(url)));
        // The earlier request is marked failed, yet it stays listed: it is one of the two requests
        // counted below.
        shadowOf(downloads.getRequest(earlier)).setStatus(DownloadManager.STATUS_FAILED);
        // A separate thread with its own Looper plays the page's thread. Joining with a 10 s
        // timeout then proves the call returns without waiting for the download to finish.
        Thread page = new Thread(() -> {
            Looper.prepare();
            listener.onDownloadStart(url, "UA", disposition, "application/pdf", 10);
        });
        page.start();
        page.join(10000);
        assertFalse(page.isAlive());
        assertEquals(2, downloads.getRequestCount());
        // ShadowDownloadManager numbers requests in order, so the new one is one past the earlier
        // id.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(earlier + 1));
        // The http URL given to the listener is queued as https.
        assertEquals("https://" + TestSupport.DOMAIN + "/dosya/0", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/rapor.pdf"));
        String token = server.Sessions.keySet().iterator().next();
        // The token is the stub server's session, and the first request header must be the .oail
        // cookie scoped to the domain.
        assertEquals(new Pair<>("Cookie", ".oail=" + token + "; domain=" + TestSupport.DOMAIN), request.getRequestHeaders().get(0));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Once the request is marked successful, the completion toast arrives later, so waitFor
        // polls for it.
        TestSupport.waitFor(() -> "Dosya Başarıyla İndirildi.".equals(ShadowToast.getTextOfLatestToast()));
        // A missing Content-Disposition falls back to the name unknown-file.
        assertEquals("unknown-file", StringHelpers.contentDispositionToFileName(null));
    }

    /**
     * Sets the active network (null means no connection), broadcasts the change as sticky and
     * idles the looper, so receivers have reacted before the caller asserts.
     */
    private static void network(Integer type) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangesSwitchOfflinePageAndStartPage() {
        TestSupport.server();
        network(ConnectivityManager.TYPE_WIFI); // held as Android holds it, handed to each new receiver
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, TestSupport.signIn()).setup();
        MainActivity main = controller.get();
        // A chat room page is open before any network change.
        route(main, BASE + "/messaging/oda/7");
        controller.pause().resume(); // keeps the open page, and still listens once the screen comes back
        assertLoadedWithHeaders(main, BASE + "/messaging/oda/7");

        // Losing the network loads the bundled offline page and hides the action bar. Back on that
        // page does not close the app.
        network(null);
        assertEquals("file:///android_asset/offline.html", shadowOf(web(main)).getLastLoadedUrl());
        assertFalse(main.getSupportActionBar().isShowing());
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // Coming back online loads the wall, not the page that was open before, and shows the bar
        // again.
        network(ConnectivityManager.TYPE_WIFI);
        assertLoadedWithHeaders(main, BASE + "/duvar");
        assertTrue(main.getSupportActionBar().isShowing());
        // Going from no network to mobile data also reloads the wall.
        network(null);
        network(ConnectivityManager.TYPE_MOBILE);
        assertLoadedWithHeaders(main, BASE + "/duvar");
        assertTrue(main.getSupportActionBar().isShowing());
    }
}
