/*
 * Covers four screens with Robolectric. SettingsActivity's checkboxes start from MainApplication's
 * saved booleans and write to them. AboutActivity shows a title and version text.
 * SpeedTestActivity is run, stopped and made to fail against the stub server, and its rate
 * thresholds are checked by reflection on private members. TestActivity's image chooser resolves
 * picked URIs through the Images provider registered here. The speed tests rely on
 * TestSupport.server() starting a server again after stop(), and they leave one running for later
 * tests.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Job 19: settings, about, speed test and the image-picking test screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndToolsTest {

    @Test
    public void settingsStartFromSavedValuesAndSaveOnTap() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // mute is saved as true before the screen opens, so it must start checked while the WiFi
        // box starts unchecked.
        app.SaveBooleanData("muteNotifications", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox mute = settings.findViewById(R.id.chckMuteNotifications);
        CheckBox wifi = settings.findViewById(R.id.chckVideoOnlyWifi);
        assertTrue(mute.isChecked());
        assertFalse(wifi.isChecked());

        wifi.performClick();
        mute.performClick();
        // Each tap saves at once, and the toast confirms it.
        assertTrue(app.GetBooleanData("videoOnlyWiFiUpload"));
        assertFalse(app.GetBooleanData("muteNotifications"));
        assertEquals("Ayarlarınız kaydedildi.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTitleAndPackageVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_title), ((TextView) about.findViewById(R.id.about_title)).getText().toString());
        assertEquals("v5 - 1.4", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void speedTestDownloadsTheStubFileAndShowsTheRate() {
        TestSupport.server();
        SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        Button run = speed.findViewById(R.id.run_test);
        run.performClick();
        // The button shows its stop text while the download runs and its start text again once it
        // ends.
        assertEquals("Testi Durdur!", run.getText().toString());
        TestSupport.waitFor(() -> run.getText().toString().equals("Testi Başlat"));
        // A finished download shows the rate in MBps, a visible green check and a description.
        assertTrue(((TextView) speed.findViewById(R.id.text_percent)).getText().toString().endsWith(" MBps"));
        assertEquals(View.VISIBLE, speed.findViewById(R.id.success).getVisibility());
        assertEquals(R.drawable.checked_green, icon(speed));
        assertTrue(((TextView) speed.findViewById(R.id.result_description)).getText().toString().startsWith("İnternet hızınız"));
    }

    @Test
    public void speedTestRateThresholds() throws Exception {
        SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        // CalculateRateText is private, so it is called by reflection. It returns an object with
        // private ResultText and ResultDescription and also sets the success icon.
        Method rate = SpeedTestActivity.class.getDeclaredMethod("CalculateRateText", long.class);
        rate.setAccessible(true);
        // Each case is bytes per second, expected text, icon and the start of the description. 499
        // x 1024 = 510976 stays in Bps and is red. 800 x 1024 + 1000 = 820200 is 800.98 KB but
        // shows 800.00 KBps, so the fraction is cut, not rounded. 1024 x 1024 is 1.00 MBps and
        // green.
        Object[][] cases = {
                {499L * 1024, "510976 Bps", R.drawable.checked_red, "İnternet hızınız çok yavaş."},
                {800L * 1024 + 1000, "800.00 KBps", R.drawable.checked_red, "İnternet hızınız beklenenden daha yavaş."},
                {1024L * 1024, "1.00 MBps", R.drawable.checked_green, "İnternet hızınız normal görünüyor."},
                {6L * 1024 * 1024 + 1024, "6.00 MBps", R.drawable.checked_green, "İnternet hızınız iyi görünüyor."},
        };
        for (Object[] c : cases) {
            // invoke unboxes the Long from the case array for the long parameter.
            Object result = rate.invoke(speed, c[0]);
            assertEquals(c[1], field(result, "ResultText"));
            // The icon is read from the screen after each call, so CalculateRateText must set it
            // itself.
            assertEquals(c[2], icon(speed));
            assertTrue(field(result, "ResultDescription").startsWith((String) c[3]));
        }
    }

    @Test
    public void speedTestStopPutsTheButtonBackAndAFailureShowsTheError() {
        SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        Button run = speed.findViewById(R.id.run_test);
        TextView description = speed.findViewById(R.id.result_description);
        // With the server stopped, the download fails, the screen shows its error text and the
        // button goes back to its start text.
        TestSupport.server().stop();
        try {
            run.performClick();
            TestSupport.waitFor(() -> description.getText().toString().startsWith("Oops, bir hata oluştu"));
            assertEquals("Testi Başlat", run.getText().toString());

            TestSupport.server();
            // Two quick taps start the test and then stop it before the download can finish.
            run.performClick();
            run.performClick();
            assertEquals("Testi Başlat", run.getText().toString());
            assertEquals(View.GONE, speed.findViewById(R.id.text_percent).getVisibility());
            // After queued work runs, the stopped run must not change the label again or fill in
            // the description.
            TestSupport.settle();
            assertEquals("Testi Başlat", run.getText().toString());
            assertEquals("", description.getText().toString());
        } finally {
            // Runs even if an assertion fails, so later tests find a running server.
            TestSupport.server();
        }
    }

    @Test
    public void testActivityOpensTheChooserAndCollectsPickedPaths() {
        // Registers Images under the t9.images authority, so the content URIs below resolve to
        // file paths.
        Robolectric.setupContentProvider(Images.class, "t9.images");
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // TestActivity starts the chooser by itself while it is being set up.
        ShadowActivity.IntentForResult chooser = shadowOf(test).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        shadowOf(test).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://t9.images/a")));
        // A single pick comes as the result's data URI, and its path is read from the provider's
        // row.
        assertEquals("/sdcard/DCIM/a.jpg", test.imageEncoded);

        ClipData clip = ClipData.newRawUri("", Uri.parse("content://t9.images/b"));
        clip.addItem(new ClipData.Item(Uri.parse("content://t9.images/c")));
        Intent several = new Intent();
        // Several picks come as ClipData, and each item's URI is resolved in turn into
        // imagesEncodedList.
        several.setClipData(clip);
        shadowOf(test).receiveResult(chooser.intent, Activity.RESULT_OK, several);
        assertEquals(Arrays.asList("/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg"), test.imagesEncodedList);

        shadowOf(test).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick only shows a toast.
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
    }

    private static int icon(SpeedTestActivity speed) {
        // The resource id that the success image's drawable was created from, as recorded by
        // Robolectric.
        return shadowOf(((ImageView) speed.findViewById(R.id.success)).getDrawable()).getCreatedFromResId();
    }

    private static String field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Reads a private String field by reflection. A missing field throws NoSuchFieldException,
        // and a field of another type throws ClassCastException.
        return (String) f.get(o);
    }

    /** A picker's content provider: each image's DATA path is made from its URI. */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        /**
         * The picker needs none of the remaining operations, so they return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
