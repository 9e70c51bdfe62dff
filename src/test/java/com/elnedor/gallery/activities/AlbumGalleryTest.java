package com.elnedor.gallery.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGalleryTest {

    static final String ALBUM = "https://" + TestSupport.DOMAIN + "/sube/12/yalbum/3";

    /** ImageGallery started by the intent fetches the album and returns the GalleryActivity it opens. */
    static GalleryActivity open(Intent imageGallery) {
        ImageGallery bridge = Robolectric.buildActivity(ImageGallery.class, imageGallery).setup().get();
        TestSupport.waitFor(() -> shadowOf(bridge).peekNextStartedActivity() != null);
        assertTrue(bridge.isFinishing());
        return Robolectric.buildActivity(GalleryActivity.class, shadowOf(bridge).getNextStartedActivity()).setup().get();
    }

    static GalleryActivity openAlbum() {
        Intent intent = new Intent().setClassName("com.elnedor.okulaile", ImageGallery.class.getName());
        return open(intent.putExtra("gallery_url", ALBUM));
    }

    @Test
    public void albumLinkOpensTheGalleryAndATapOpensThePicture() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        WebView web = main.findViewById(R.id.sosyal_webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ALBUM + "#photos"));
        Intent bridge = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGallery.class.getName(), bridge.getComponent().getClassName());

        GalleryActivity gallery = open(bridge);
        assertEquals("Bahar Şenliği", gallery.getSupportActionBar().getTitle());
        assertEquals(3, gallery.gva.getCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.no_record).getVisibility());
        GridView grid = gallery.findViewById(R.id.apostylee_gallery_grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent picture = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryImageActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("https://" + TestSupport.DOMAIN + "/yalbumpicture/32/a.jpg", picture.getStringExtra("pictureUrl"));
    }

    static GridView grid(Activity gallery) {
        return gallery.findViewById(R.id.apostylee_gallery_grid);
    }

    @Test
    public void columnsAreKeptAndSelectedPicturesAreDeleted() {
        StubServer server = TestSupport.server();
        TestSupport.signIn();
        GalleryActivity gallery = openAlbum();
        shadowOf(gallery).clickMenuItem(R.id.menu12);
        assertEquals(2, grid(gallery).getNumColumns());
        assertEquals(2, grid(openAlbum()).getNumColumns());

        GridView grid = grid(gallery);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        TestSupport.settle();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        gallery.mActionMode.getMenu().performIdentifierAction(R.id.delete_selected, 0);
        assertEquals("En az bir fotoğraf seçmelisiniz.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.gallery_grid_item_check)).setChecked(true);
        gallery.mActionMode.getMenu().performIdentifierAction(R.id.delete_selected, 0);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("(1)"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        assertTrue(gallery.isFinishing());
        assertEquals(2, server.album("3").Pictures.size());
        GalleryActivity reopened = open(shadowOf(gallery).getNextStartedActivity());
        assertEquals("32", reopened.gva.getItem(0).Id);
        assertEquals(2, reopened.gva.getCount());
    }
}
