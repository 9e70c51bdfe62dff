/*
 * Handles WebView download requests by passing them to the system DownloadManager. Each request
 * needs storage permission, is moved to https, and takes its file name from the
 * Content-Disposition header. It also carries the ".oail" cookie, so the server sees the WebView's
 * session. After enqueueing, a background thread polls the status and shows a toast on the UI
 * thread when the download succeeds or fails.
 */
package com.elnedor.okulaile.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.DownloadListener;

import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.R;

import org.apache.http.cookie.Cookie;

public class OkulAileDownloadListener implements DownloadListener {
    MainApplication _mainApplication;
    Activity _activity;
    /**
     * This request code goes with the permission request, so the activity's permission callback
     * can recognise it.
     */
    int _permissionRequest;

    public OkulAileDownloadListener(MainApplication mainApplication, Activity activity, int permissionRequest) {
        _activity = activity;
        _mainApplication = mainApplication;
        _permissionRequest = permissionRequest;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String[] permissions = new String[]{

                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // When the permission is missing, the system prompt is shown and this download is dropped.
        // The user has to start it again after granting the permission.
        if (!PermissionHelpers.CheckPermissions(_activity, permissions, _permissionRequest)) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            if (!uri.getScheme().endsWith("s")) {
                // Always download over https
                url = url.replace("http:", "https:");
                uri = Uri.parse(url);
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();

            request.setTitle("Dosya indiriliyor..");
            request.setMimeType(mimetype);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);


            String fileName = StringHelpers.contentDispositionToFileName(contentDisposition);
            // The file is saved to the public Downloads directory. A missing or unusable header
            // gives the name "unknown-file".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            Cookie cookie = CookieHelpers.getCookie(_activity, _mainApplication.getOkulAileDomain(), ".oail");
            // Without the cookie, the request would not carry the WebView session. So nothing is
            // enqueued and the user is asked to retry.
            if (cookie == null) {
                ToastHelpers.ShowToast(_activity, _activity.getString(R.string.error_general_message_retry));

                return;
            }
            request.addRequestHeader("Cookie", CookieHelpers.cookieToString(cookie));


            final DownloadManager dm = (DownloadManager) _activity.getSystemService(_activity.DOWNLOAD_SERVICE);
            long downloadId = dm.enqueue(request);
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // The filter covers the pending, running, paused and finished states, so the query
            // keeps finding the row as it moves towards success or failure.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
            // The status is polled on its own thread, twice a second, so the page stays usable
            // while the file downloads.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    while (true) {
                        // Each pass closes the previous cursor before opening a new one, so only
                        // one cursor is open at a time. The last one is closed after the loop
                        // ends.
                        if (cursor != null) cursor.close();
                        cursor = dm.query(query);

                        if (cursor.moveToFirst()) {
                            Log.i("FLAG", "Downloading");
                            int status = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.i("FLAG", "done");
                                showToastOnUiThread("Dosya Başarıyla İndirildi.");
                                break;
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                Log.i("FLAG", "Fail");
                                showToastOnUiThread(_activity.getString(R.string.error_general_message_retry));
                                break;
                            }
                        }
                        SystemClock.sleep(500);
                    }
                    cursor.close();
                }
            }).start();
        }
        catch (Exception e)
        {
            ToastHelpers.ShowToast(_activity, _activity.getString(R.string.error_general_message_retry));
        }
    }

    /**
     * Toasts must be shown on the main thread, so the polling thread posts them through
     * runOnUiThread.
     */
    private void showToastOnUiThread(final String text) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelpers.ShowToast(_activity, text);
            }
        });
    }
}
