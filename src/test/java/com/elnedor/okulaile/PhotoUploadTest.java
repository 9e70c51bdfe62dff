/*
 * Drives the album photo flow end to end under Robolectric with native graphics. A page's script
 * call opens the media picker, and gallery or camera results are fed back to MainActivity. The
 * stub server's album is then checked for the stored pictures and their decoded sizes. photo
 * writes real JPEG files, with an optional EXIF orientation, for the uploads to read, and size
 * decodes only the header of what the server kept. A third test covers GalleryImageActivity's
 * show, download, share, failure and permission paths. Each test calls TestSupport.server() before
 * any activity runs, so uploads and page loads reach that server.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {

    /** A JPEG of w x h written as a camera would, with an EXIF orientation when given. */
    public static File photo(File dir, String name, int w, int h, int exifOrientation) throws Exception {
        // ARGB_8888 gives a full-colour bitmap for the JPEG encoder. The assertions only look at
        // dimensions and orientation, not at the picture's content.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The fill colour follows the size, so photos of different sizes differ: 400x300 gives
        // rgb(144, 44, 120).
        bitmap.eraseColor(Color.rgb(w % 256, h % 256, 120));
        File file = new File(dir, name);
        // The folder is made before the stream is opened because the camera test writes into the
        // folder named by the capture intent, which may not exist yet.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // 0 means no orientation tag at all, and the ExifInterface constants used here are all
        // nonzero. The tag is added after compressing because Bitmap.compress writes no EXIF
        // orientation.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    public static void grantMediaPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Width x height of a stored picture. */
    public static String size(byte[] jpeg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds the decoder reads only the header: it returns no bitmap and just
        // fills outWidth and outHeight.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        return o.outWidth + "x" + o.outHeight;
    }

    /**
     * Signs in, opens the /sube/12/yalbum/3 page and calls the page's mediaPickerDialog bridge
     * method the way the page's script would. Whether the dialog then shows depends on the
     * permissions granted beforehand.
     */
    private MainActivity onAlbumPageWithPicker() {
        MainActivity main = TestSupport.signedInMain();
        main.suWebViewBuilder.LoadUrl("/sube/12/yalbum/3");
        WebView web = main.findViewById(R.id.sosyal_webView);
        ((MainActivity.SuJsinterface) shadowOf(web).getJavascriptInterface("suJsinterface")).callMethod("mediaPickerDialog");
        // Lets queued main-looper work run, so the dialog or the permission request is in place
        // before the caller checks it.
        TestSupport.settle();
        return main;
    }

    @Test
    public void albumPickUploadsSevenPhotosThenReloads() throws Exception {
        StubServer server = TestSupport.server();
        grantMediaPermissions();
        MainActivity main = onAlbumPageWithPicker();
        // Permissions were granted first, so the picker shows straight away instead of asking.
        assertTrue(main.mediaPickerDialog.isShowing());
        main.mediaPickerDialog.findViewById(R.id.open_gallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AlbumSelectActivity.class.getName(), pick.getComponent().getClassName());
        // The gallery picker is started for a result with a limit of 30 pictures.
        assertEquals(30, pick.getIntExtra("limit", 0));

        File dir = main.getExternalCacheDir();
        ArrayList<Image> images = new ArrayList<>();
        // A 400x300 shot tagged rotate-90 is expected to be stored upright at 150x200.
        images.add(new Image(photo(dir, "turned.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90).getPath()));
        images.add(new Image(photo(dir, "wide.jpg", 5000, 1200, 0).getPath()));
        // Five small photos, from 200x100 up to 280x100 in steps of 20.
        for (int i = 0; i < 5; i++) images.add(new Image(photo(dir, "p" + i + ".jpg", 200 + 20 * i, 100, 0).getPath()));
        // Only a path, never written: the batch must go on past a file that can't be read.
        images.add(new Image(new File(dir, "missing.jpg").getPath()));
        WebView web = main.findViewById(R.id.sosyal_webView);
        // Delivers the picker's result as the gallery activity would, with the chosen images under
        // the images extra.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        // The progress dialog is up as soon as the result arrives. Waiting for it to close is how
        // the test knows every upload has finished.
        assertTrue(main.progressDialog.isShowing());
        TestSupport.waitFor(() -> !main.progressDialog.isShowing());
        List<StubServer.Picture> pictures = server.album("3").Pictures;
        // Ten in all means the album's first three pictures plus seven uploads, so missing.jpg
        // added nothing.
        assertEquals(10, pictures.size());
        // Index 3 is the first upload. turned.jpg is 300x400 once rotated and is stored at half
        // that size.
        assertEquals("150x200", size(pictures.get(3).Data));
        // wide.jpg is cut down to 1920 wide with its shape kept: 1200 x 1920 / 5000 = 460.8,
        // stored as 461 high.
        assertEquals("1920x461", size(pictures.get(4).Data));
        // The last upload is p4, 280x100, stored at half size: 140x50.
        assertEquals("140x50", size(pictures.get(9).Data));
        List<StubServer.Notification> notes = server.school(TestSupport.DOMAIN).Notifications;
        assertTrue(notes.get(notes.size() - 1).Text.contains("Bahar Şenliği"));
        // Afterwards the picker is closed and the album page is loaded again with the WebView
        // cache cleared, so the new pictures show.
        assertFalse(main.mediaPickerDialog.isShowing());
        assertEquals("https://" + TestSupport.DOMAIN + "/sube/12/yalbum/3", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasClearCacheCalled());
    }

    @Test
    public void pickerAsksPermissionsAndCameraPhotoIsTurnedAndSent() throws Exception {
        StubServer server = TestSupport.server();
        MainActivity main = onAlbumPageWithPicker();
        // No permissions are granted here, so opening the picker asks for them with request code
        // 10 instead of showing the dialog.
        assertFalse(main.mediaPickerDialog.isShowing());
        assertEquals(10, shadowOf(main).getLastRequestedPermission().requestCode);
        // A denial only shows the explanation toast, and the dialog stays closed.
        main.onRequestPermissionsResult(10, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_request_mediaPickerDialog_message), ShadowToast.getTextOfLatestToast());
        // Permissions are granted on the application first, as the system would have done, before
        // the granted result is delivered with the same code.
        grantMediaPermissions();
        main.onRequestPermissionsResult(10, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(main.mediaPickerDialog.isShowing());

        main.mediaPickerDialog.findViewById(R.id.open_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes to the file named by EXTRA_OUTPUT, so the test puts its own 640x480
        // shot there, tagged as turned by 270 degrees.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo(shot.getParentFile(), shot.getName(), 640, 480, ExifInterface.ORIENTATION_ROTATE_270);
        // RESULT_OK with no data intent: the photo is read from that output file.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> !main.progressDialog.isShowing());
        List<StubServer.Picture> pictures = server.album("3").Pictures;
        assertEquals(4, pictures.size());
        // 640x480 turned by 270 is 480x640, stored at half size: 240x320.
        assertEquals("240x320", size(pictures.get(3).Data));
    }

    @Test
    public void singlePictureShowsDownloadsAndShares() throws Exception {
        TestSupport.server();
        grantMediaPermissions();
        String url = "https://" + TestSupport.DOMAIN + "/yalbumpicture/31/a.jpg";
        GalleryImageActivity picture = Robolectric.buildActivity(GalleryImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryImageActivity.class).putExtra("pictureUrl", url)).setup().get();
        WebView web = picture.findViewById(R.id.gallery_image_webview);
        // The WebView is given HTML that references /yalbumpicture/31/g.jpg rather than the a.jpg
        // URL that was passed in.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("/yalbumpicture/31/g.jpg"));

        shadowOf(picture).clickMenuItem(R.id.action_download);
        // Download goes through the system DownloadManager with the original a.jpg URL and shows a
        // toast.
        DownloadManager.Request request = shadowOf(picture.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(picture.getString(R.string.image_downloading_message), ShadowToast.getTextOfLatestToast());

        shadowOf(picture).clickMenuItem(R.id.action_share);
        // Sharing fetches the picture first, so the test waits until an activity is started whose
        // EXTRA_INTENT holds the send intent.
        TestSupport.waitFor(() -> shadowOf(picture).peekNextStartedActivity() != null);
        Intent send = shadowOf(picture).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file is the picture the stub server returns for this URL, 1024x768 when
        // decoded.
        assertEquals("1024x768", size(Files.readAllBytes(shared.toPath())));

        // A picture that can't be loaded ends the share's wait with a message.
        picture._pictureUrl = "https://" + TestSupport.DOMAIN + "/yalbumpicture/99/a.jpg";
        shadowOf(picture).clickMenuItem(R.id.action_share);
        TestSupport.waitFor(() -> picture.getString(R.string.error_general_message).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog, the one shown during the share's wait, is dismissed again on failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An interrupted permission request delivers no results: not granted.
        for (int code : new int[]{10, 20}) {
            // Clearing toasts first means the check below can pass only on a toast raised by this
            // code's result.
            ShadowToast.reset();
            picture.onRequestPermissionsResult(code, new String[0], new int[0]);
            assertEquals(picture.getString(R.string.permission_request_mediaPickerDialog_message), ShadowToast.getTextOfLatestToast());
        }

        // Built without a pictureUrl extra, the activity shows the error toast and finishes at
        // once.
        GalleryImageActivity empty = Robolectric.buildActivity(GalleryImageActivity.class).setup().get();
        assertEquals(empty.getString(R.string.galleryimage_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }
}
