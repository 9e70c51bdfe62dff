/*
 * Robolectric tests that drive the album gallery against a stub server. They cover the
 * ImageGallery bridge fetching an album and handing over to GalleryActivity, tapping a picture,
 * the column setting, selecting and deleting, downloading a whole selection, and adding photos
 * from the picker or the camera, including after the activity is recreated. The open helper builds
 * the bridge, waits for the activity it starts and builds that activity, so each gallery shows the
 * album as the stub holds it at that moment. Changes a test makes to the stub's album take effect
 * on the next open.
 */
package com.elnedor.gallery.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;

import com.darsh.multipleimageselect.models.Image;
import com.elnedor.gallery.helpers.CommonHelpers;
import com.elnedor.okulaile.GalleryImageActivity;
import com.elnedor.okulaile.ImageGallery;
import com.elnedor.okulaile.MainActivity;
import com.elnedor.okulaile.PhotoUploadTest;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGalleryTest {

    /**
     * Album 3 of branch 12 on the test domain. The assertions below show the stub seeds it with
     * three pictures, and the one at position 1 is picture 32.
     */
    static final String ALBUM = "https://" + TestSupport.DOMAIN + "/sube/12/yalbum/3";

    /** ImageGallery started by the intent fetches the album and returns the GalleryActivity it opens. */
    static GalleryActivity open(Intent imageGallery) {
        // setup() takes the bridge through create, start and resume. The album fetch it begins
        // finishes later, so the next line polls until an activity start has been queued.
        ImageGallery bridge = Robolectric.buildActivity(ImageGallery.class, imageGallery).setup().get();
        TestSupport.waitFor(() -> shadowOf(bridge).peekNextStartedActivity() != null);
        // The bridge closes itself once it hands over, leaving only the gallery.
        assertTrue(bridge.isFinishing());
        // Unlike peek, getNextStartedActivity consumes the queued intent, and the gallery is built
        // from exactly that intent and its extras.
        return Robolectric.buildActivity(GalleryActivity.class, shadowOf(bridge).getNextStartedActivity()).setup().get();
    }

    static GridView grid(Activity gallery) {
        return gallery.findViewById(R.id.apostylee_gallery_grid);
    }

    static GalleryActivity openAlbum() {
        // Explicit intent to the bridge carrying the album address in the gallery_url extra. No
        // web view is involved on this path.
        Intent intent = new Intent().setClassName("com.elnedor.okulaile", ImageGallery.class.getName());
        return open(intent.putExtra("gallery_url", ALBUM));
    }

    @Test
    public void albumLinkOpensTheGalleryAndATapOpensThePicture() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        WebView web = main.findViewById(R.id.sosyal_webView);
        // The web view client claims the album link, fragment included, instead of letting the
        // page load it. The bridge intent it starts is checked next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ALBUM + "#photos"));
        Intent bridge = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGallery.class.getName(), bridge.getComponent().getClassName());

        GalleryActivity gallery = open(bridge);
        // The title and the three pictures come from the stub album, and the empty-state view
        // stays hidden.
        assertEquals("Bahar Şenliği", gallery.getSupportActionBar().getTitle());
        assertEquals(3, gallery.galleryGridViewAdapter.getCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.no_record).getVisibility());
        // Tapping position 1 opens the picture viewer, and its extra carries that picture's full
        // address on the test domain.
        grid(gallery).performItemClick(grid(gallery).getChildAt(1), 1, 1);
        Intent picture = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryImageActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("https://" + TestSupport.DOMAIN + "/yalbumpicture/32/a.jpg", picture.getStringExtra("pictureUrl"));
    }

    @Test
    public void columnsAreKeptAndSelectedPicturesAreDeleted() {
        StubServer server = TestSupport.server();
        TestSupport.signIn();
        GalleryActivity gallery = openAlbum();
        // menu12 switches the grid to two columns. Idling the main looper for 100 ms runs what the
        // click scheduled before the column count is read.
        shadowOf(gallery).clickMenuItem(R.id.menu12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, grid(gallery).getNumColumns());
        // A freshly opened gallery also has two columns, so the choice is stored rather than
        // applied only to this instance.
        assertEquals(2, grid(openAlbum()).getNumColumns());

        GridView grid = grid(gallery);
        // A long press starts the action mode, and settle lets it appear before the next tap.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        TestSupport.settle();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // In selection mode a tap starts no activity. As the toast below shows, neither the long
        // press nor this tap checked an item.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        gallery.mActionMode.getMenu().performIdentifierAction(R.id.delete_selected, 0);
        assertEquals("En az bir fotoğraf seçmelisiniz.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.gallery_grid_item_check)).setChecked(true);
        gallery.mActionMode.getMenu().performIdentifierAction(R.id.delete_selected, 0);
        // With one box checked, delete asks first, and the dialog message includes the count as
        // "(1)".
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("(1)"));
        // Confirming deletes on the server. The gallery then finishes and starts itself again, and
        // the wait detects that restart.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        assertTrue(gallery.isFinishing());
        assertEquals(2, server.album("3").Pictures.size());
        GalleryActivity reopened = open(shadowOf(gallery).getNextStartedActivity());
        // The deleted item was the first picture, so picture 32 moves to position 0 and two
        // pictures remain.
        assertEquals("32", reopened.galleryGridViewAdapter.getItem(0).Id);
        assertEquals(2, reopened.galleryGridViewAdapter.getCount());
    }

    @Test
    public void selectAllDownloadsEachPictureIntoPictures() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.signIn();
        GalleryActivity gallery = openAlbum();
        // show_select opens the action mode, and checking the box in its first menu item selects
        // all three pictures.
        shadowOf(gallery).clickMenuItem(R.id.show_select);
        ((CheckBox) gallery.mActionMode.getMenu().getItem(0).getActionView().findViewById(R.id.actionbar_checkbox_item)).setChecked(true);
        assertEquals(3, gallery.galleryGridViewAdapter.GetSelectedItems().size());
        gallery.mActionMode.getMenu().performIdentifierAction(R.id.download_selected, 0);
        // Downloading asks for storage permission with request code 100. A denial ends with the
        // permission error toast.
        assertEquals(100, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(100, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(gallery.getString(R.string.su_gallery_permission_error), ShadowToast.getTextOfLatestToast());

        PhotoUploadTest.grantMediaPermissions();
        // A MediaStore that takes the _data column, as Android did before 10 (Robolectric's fake refuses it).
        ShadowContentResolver.registerProviderInternal("media", null);
        // Granting the permission carries on with the selection that is still checked.
        gallery.onRequestPermissionsResult(100, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        // Downloads go into one folder per day under Pictures/OkulAile, named with today's date as
        // yyyy-MM-dd, so the test rebuilds that name from the current date.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "OkulAile/OkulAile-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // The last download closes the action mode and gives the completed message; the queued bar
        // that shows it is held only weakly by Material's SnackbarManager, so the log is checked.
        TestSupport.waitFor(() -> gallery.mActionMode == null);
        String completed = gallery.getString(R.string.su_gallery_download_selected_completed);
        assertTrue(ShadowLog.getLogsForTag("okulAile").stream().anyMatch(log -> log.msg.equals(completed)));
        // There is one file per selected picture, and the first one read back keeps its full
        // 1024x768 size.
        assertEquals(3, folder.list().length);
        assertEquals("1024x768", PhotoUploadTest.size(Files.readAllBytes(new File(folder, folder.list()[0]).toPath())));
        // After the batch ends, the grid no longer shows check boxes.
        assertFalse(gallery.galleryGridViewAdapter.ShowChecked);

        // A picture gone from the server still ends the next batch, with the error message.
        server.album("3").Pictures.remove(0);
        // The first picture was removed on the stub while the grid still lists it, so one download
        // in this new select-all batch fails.
        shadowOf(gallery).clickMenuItem(R.id.show_select);
        ((CheckBox) gallery.mActionMode.getMenu().getItem(0).getActionView().findViewById(R.id.actionbar_checkbox_item)).setChecked(true);
        gallery.mActionMode.getMenu().performIdentifierAction(R.id.download_selected, 0);
        // The failed item still lets the batch end and close the action mode, and the general
        // error message is logged.
        TestSupport.waitFor(() -> gallery.mActionMode == null);
        String failed = gallery.getString(R.string.error_general_message);
        assertTrue(ShadowLog.getLogsForTag("okulAile").stream().anyMatch(log -> log.msg.equals(failed)));
    }

    static Menu menu(GalleryActivity gallery) {
        // Inflates the options menu into a fake menu, so item visibility can be read without
        // showing an action bar.
        Menu menu = new RoboMenu(gallery);
        gallery.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Waits for the upload's end, when the album is reopened, and returns it. */
    static GalleryActivity reopenedAfterUpload(GalleryActivity gallery) {
        // Drops the picker or camera intent the test answers itself, so the wait below sees only
        // the gallery's restart intent.
        shadowOf(gallery).getNextStartedActivity(); // the picker or the camera
        TestSupport.waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        // The gallery finishes after the upload and starts itself again. The activity built from
        // that intent shows the album as it stands after the upload.
        assertTrue(gallery.isFinishing());
        return open(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void addPhotosRespectsTheLimitAndUploadsMultipart() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.signIn();
        PhotoUploadTest.grantMediaPermissions();
        GalleryActivity limited = openAlbum();
        // The add item is visible, but the album's photo limit blocks it with a toast, and no
        // picker dialog appears.
        assertTrue(menu(limited).findItem(R.id.add_album_photo).isVisible());
        shadowOf(limited).clickMenuItem(R.id.add_album_photo);
        assertEquals(limited.getString(R.string.su_gallery_grid_nolimit), ShadowToast.getTextOfLatestToast());
        assertFalse(limited.mediaPickerDialog.isShowing());

        // With the limit lifted, the picker opens and is asked for at most 17 images.
        server.album("3").HasPhotoLimit = false;
        GalleryActivity gallery = openAlbum();
        shadowOf(gallery).clickMenuItem(R.id.add_album_photo);
        gallery.mediaPickerDialog.findViewById(R.id.open_gallery).performClick();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(17, pick.getIntExtra("limit", 0));
        File dir = gallery.getExternalCacheDir();
        ArrayList<Image> images = new ArrayList<>();
        // Two photos: an 800x600 one marked as rotated 90 degrees, and a 4800x2400 one.
        images.add(new Image(PhotoUploadTest.photo(dir, "a.jpg", 800, 600, ExifInterface.ORIENTATION_ROTATE_90).getPath()));
        images.add(new Image(PhotoUploadTest.photo(dir, "b.jpg", 4800, 2400, 0).getPath()));
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));

        GalleryActivity reopened = reopenedAfterUpload(gallery);
        assertEquals(5, reopened.galleryGridViewAdapter.getCount());
        // Each file travels as its own multipart part, and the second part's field name is
        // mFile_1.
        assertEquals("mFile_1", server.Uploads.get(1).Field);
        // Stored sizes: the 800x600 photo is turned upright to 600x800 and saved at 300x400. The
        // 4800x2400 photo is saved at 1920x960, keeping its 2:1 shape.
        assertEquals("300x400", PhotoUploadTest.size(server.album("3").Pictures.get(3).Data));
        assertEquals("1920x960", PhotoUploadTest.size(server.album("3").Pictures.get(4).Data));
        // No temporary .jpg is left in the cache directory after the upload.
        assertEquals(0, gallery.getCacheDir().list((d, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void emptyAlbumShowsAddToEditorsAndMessageToOthers() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.signIn();
        PhotoUploadTest.grantMediaPermissions();
        StubServer.Album album = server.album("3");
        album.Pictures.clear();
        // For an empty album without edit rights, the message shows, while the add button and the
        // menu item stay hidden.
        album.EditRight = false;
        GalleryActivity reader = openAlbum();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.no_record_message).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.no_record_add_button).getVisibility());
        assertFalse(menu(reader).findItem(R.id.add_album_photo).isVisible());

        // With edit rights and no limit, the empty view shows the add button instead of the
        // message.
        album.EditRight = true;
        album.HasPhotoLimit = false;
        GalleryActivity editor = openAlbum();
        assertEquals(View.GONE, editor.findViewById(R.id.no_record_message).getVisibility());
        editor.findViewById(R.id.no_record_add_button).performClick();
        // open_camera starts a capture intent with an output URI. The test writes a 640x480 photo
        // to that file before returning the result, as a camera would.
        editor.mediaPickerDialog.findViewById(R.id.open_camera).performClick();
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shot = new File(CommonHelpers.getRealPathFromURI(editor, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        PhotoUploadTest.photo(shot.getParentFile(), shot.getName(), 640, 480, 0);
        // The camera returns no data intent, so the gallery must use the output file it chose.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(1, reopenedAfterUpload(editor).galleryGridViewAdapter.getCount());
        // The stored picture is 320x240, half of 640x480.
        assertEquals("320x240", PhotoUploadTest.size(album.Pictures.get(0).Data));
    }

    @Test
    public void cameraPhotoIsUploadedWhenTheGalleryWasRecreatedMeanwhile() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.signIn();
        PhotoUploadTest.grantMediaPermissions();
        server.album("3").HasPhotoLimit = false;
        // A separate controller lets the test recreate the activity. It is built from the intent
        // of a normally opened album.
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, openAlbum().getIntent()).setup();
        shadowOf(gallery.get()).clickMenuItem(R.id.add_album_photo);
        gallery.get().mediaPickerDialog.findViewById(R.id.open_camera).performClick();
        Intent capture = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
        File shot = new File(CommonHelpers.getRealPathFromURI(gallery.get(), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        PhotoUploadTest.photo(shot.getParentFile(), shot.getName(), 640, 480, 0);
        // The system recreates the gallery while the camera is in front.
        gallery.recreate();
        // The result reaches the new instance, which must still know the camera's output file.
        // Four pictures afterwards show the upload went through.
        shadowOf(gallery.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(4, reopenedAfterUpload(gallery.get()).galleryGridViewAdapter.getCount());
    }
}
