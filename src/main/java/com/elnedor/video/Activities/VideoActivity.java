/*
 * Screens a video upload request, lets the user pick a video with the system picker, and starts
 * VideoCompressionService with the file path and a post URL built from the launching intent's
 * extras. onCreate runs the busy check and the Wi-Fi check before the picker opens.
 * onActivityResult finishes the activity whether or not a video was chosen.
 */
package com.elnedor.video.Activities;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnedor.gallery.helpers.CommonHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.VideoUploadStatusState;
import com.elnedor.okulaile.R;
import com.elnedor.video.Activities.Helpers.VideoCompressionService;

import java.io.File;

/**
 * Picks one video and hands it to VideoCompressionService, then closes. Refused while another
 * video is being processed, and off Wi-Fi when the videoOnlyWiFiUpload setting is on.
 */
public class VideoActivity extends AppCompatActivity {
    private static final int REQUEST_PICK_VIDEO = 10;

    MainApplication _mainApplication;
    Bundle _extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _mainApplication = (MainApplication) getApplication();
        _extras = getIntent().getExtras();

        // Only the idle value 10 lets a new upload start. Any other value in the shared static
        // field stops here with a toast.
        if (VideoUploadStatusState.VideoUploadStatus != 10) {
            ToastHelpers.ShowToast(this, R.string.video_upload_busy_message);
            finish();
            return;
        }

        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network counts as not Wi-Fi, so with the setting on and no connection at
        // all, the picker is never opened.
        if (_mainApplication.GetBooleanData("videoOnlyWiFiUpload")
                && (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
            ToastHelpers.ShowToast(this, R.string.video_upload_wifi_only_message);
            finish();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null) {
            Uri videoUri = data.getData();
            // A file: URI already carries the path. Any other URI, such as a content: one from the
            // picker, is resolved to a path by the helper.
            String videoPath = "file".equals(videoUri.getScheme()) ? videoUri.getPath() : CommonHelpers.getRealPathFromURI(this, videoUri);
            String action = _extras.getString("action");
            String subeId = _extras.getString("subeId");

            String postUrl;
            // The videoUploadForUploadPath action posts to the uploadPath extra under the base
            // URL. Any other action, including none, posts to the branch's new-video path: subeId
            // 12 gives base + /sube/12/yvideo/new.
            if ("videoUploadForUploadPath".equals(action)) {
                postUrl = _mainApplication.getBaseOkulAileUrl() + _extras.getString("uploadPath");
            } else {
                postUrl = _mainApplication.getBaseOkulAileUrl() + "/sube/" + subeId + "/yvideo/new";
            }

            Intent intent = new Intent(this, VideoCompressionService.class);
            intent.putExtra("originalVideoFileUrl", videoPath);
            intent.putExtra("videoFileName", new File(videoPath).getName());
            intent.putExtra("postUrl", postUrl);
            intent.putExtra("subeId", subeId);
            intent.putExtra("action", action);
            startService(intent);
        }
        // This also runs on cancel or an empty result, so the activity never stays on screen after
        // the picker returns.
        finish();
    }
}
