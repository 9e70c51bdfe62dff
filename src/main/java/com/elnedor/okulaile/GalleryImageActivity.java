/*
 * Shows one picture, whose URL arrives as the "pictureUrl" intent extra, inside a WebView and lets
 * the user download it through the system DownloadManager or share it. onCreate wraps the URL in a
 * small HTML page and shows a progress dialog, which the nested WebViewClient dismisses once the
 * page finishes loading. Both menu actions first ask for external storage write permission, each
 * with its own request code; when permission is not yet granted the action stops, and
 * onRequestPermissionsResult reruns the matching action once the user answers. A missing or empty
 * URL shows a toast, logs to Crashlytics and closes the activity.
 */
package com.elnedor.okulaile;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.elnedor.okulaile.Helpers.PermissionHelpers;
import com.elnedor.okulaile.Helpers.ShareHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.Models.SystemVariables;

import java.util.UUID;

public class GalleryImageActivity extends BaseActionBarActivity
{

    /**
     * Request codes that let onRequestPermissionsResult tell a download request (10) from a share
     * request (20).
     */
    private static final int PERMISSIONS_REQUEST_Storage = 10;
    private static final int PERMISSIONS_REQUEST_Storage_Share = 20;

    /**
     * Set only in onCreate; download and share use this value exactly as received, and only the
     * displayed HTML uses a rewritten form.
     */
    String _pictureUrl;
    /**
     * Created per load and reset to null by progressDialogHide, so both show and hide do nothing
     * after the first dismissal.
     */
    ProgressDialog _progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_image);

        Bundle extras = getIntent().getExtras();
        // A missing bundle and an empty string both go to the else branch, so everything after
        // this can rely on _pictureUrl being non-empty.
        if (extras != null && !TextUtils.isEmpty(extras.getString("pictureUrl")))
        {
            _pictureUrl = extras.getString("pictureUrl");
            Log.d("xxx", _pictureUrl);

            _progressDialog = new ProgressDialog(this);
            _progressDialog.setMessage(getResources().getString(R.string.message_galleryimageloadinggmessage));
            progressDialogShow();

            WebView mWebView = (WebView) findViewById(R.id.gallery_image_webview);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new GalleryWebViewClient());
            // Any "a.jpg" substring is replaced by "g.jpg", then the result is HTML-escaped so
            // quotes or ampersands in the URL cannot break out of the src attribute; the image is
            // stretched to full width.
            String webkitImage = "<html><head><title>Example</title></head><body><center><img width=\"100%\" src=\"" + TextUtils.htmlEncode(_pictureUrl.replace("a.jpg", "g.jpg")) + "\" /></center></body></html>";
            mWebView.loadData(webkitImage, "text/html", null);
        }
        else
        {
            ToastHelpers.ShowToast(this, getString(R.string.galleryimage_error_message));
            Crashlytics.logException(new NullPointerException("GalleryImageActivity extras or pictureurl null or empty"));
            finish();
        }

    }

    /**
     * Dismisses the dialog only if it is showing, swallows any exception from dismiss, and always
     * clears the reference in finally, so later calls from onPageFinished or onDestroy are no-ops.
     */
    private void progressDialogHide() {

        try
        {
            if(_progressDialog != null && _progressDialog.isShowing())
                _progressDialog.dismiss();
        }
        catch (Exception e){
        }
        finally {
            _progressDialog = null;
        }
    }

    private void progressDialogShow() {

        // Guards against showing a dialog that was already cleared or is already visible.
        if(_progressDialog != null && !_progressDialog.isShowing())
            _progressDialog.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu_gallery_image, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        if (id == R.id.action_download)
        {
            DownloadFile();
            return true;
        }
        else if (id == R.id.action_share)
        {
            // The share request code is passed so that a later grant is routed back to the share
            // case in onRequestPermissionsResult; the item counts as handled whether or not
            // permission was granted.
            boolean permissionGranted = PermissionHelpers.CheckPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_Storage_Share);

            if (permissionGranted)
                ShareHelpers.DownloadAndShareImage(this, _pictureUrl);
            else
                return true;

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onDestroy() {
        progressDialogHide();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Clears the application-wide WebViewAutoReload flag before going back, so code that reads
        // it afterwards sees false.
        MainApplication _mainApplication = (MainApplication)getApplication();
        _mainApplication.WebViewAutoReload = false;
        super.onBackPressed();
    }

    /**
     * Returns early, with no toast, when permission is missing; the permission callback calls this
     * method again after a grant.
     */
    public void DownloadFile() {

        boolean permissionGranted = PermissionHelpers.CheckPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_Storage);

        if(!permissionGranted)
            return;

        String fileName = getString(R.string.image_downloading_message);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_pictureUrl));
        request.allowScanningByMediaScanner();
        request.setTitle(fileName);
        request.setMimeType("image/jpeg");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverRoaming(false);

        // A random name such as "<uuid>.jpg" stops repeated downloads of the same picture from
        // overwriting each other.
        UUID uniqueKey = UUID.randomUUID();
        // The folder is named relative to the external storage root, as the request expects.
        final String externalStroagePathAppNameFolder = SystemVariables.ImageDownloadFolderName;

        try
        {
            // If the destination cannot be set, the exception is ignored and the request is still
            // enqueued with DownloadManager's default destination.
            request.setDestinationInExternalPublicDir(externalStroagePathAppNameFolder, uniqueKey + ".jpg");
        }
        catch (Exception e){}

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);

        // The toast reuses the download title string as its text.
        ToastHelpers.ShowToast(this, fileName);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any other request code is ignored.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_Storage:
            {
                // An interrupted request delivers no results, which counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    DownloadFile();
                else
                    ToastHelpers.ShowToast(this, getString(R.string.permission_request_mediaPickerDialog_message));

                break;
            }
            case PERMISSIONS_REQUEST_Storage_Share:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ShareHelpers.DownloadAndShareImage(this, _pictureUrl);
                else
                    ToastHelpers.ShowToast(this, getString(R.string.permission_request_mediaPickerDialog_message));

                break;
            }

        }
    }

    /**
     * An inner class so that it can reach the activity's dialog; every finished page load hides
     * it.
     */
    public class GalleryWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            progressDialogHide();
        }

    }
}
