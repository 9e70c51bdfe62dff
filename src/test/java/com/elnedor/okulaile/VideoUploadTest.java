/*
 * Exercises video upload end to end. A link that MainActivity's WebViewClient intercepts opens
 * VideoActivity, and the picked file goes to VideoCompressionService. That service compresses it
 * with ffmpeg, pre-creates the video on the stub server, uploads it and reports through
 * MainActivity's progress bar. All tests read the static VideoUploadStatusState.VideoUploadStatus,
 * which takes the values 10, 20 and 30 and returns to 10 when a job ends. The helpers chain in
 * order: open returns the picker, pick delivers the file and returns the service intent, and run
 * builds the service and starts it once.
 */
package com.elnedor.okulaile;

import static com.elnedor.okulaile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnedor.okulaile.Models.VideoUploadStatusState;
import com.elnedor.video.Activities.Helpers.VideoCompressionService;
import com.elnedor.video.Activities.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {

    static final String BASE = "https://" + TestSupport.DOMAIN;
    StubServer server;
    Application app;
    MainActivity main;
    WebView web;
    View bar;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // The status is static, so a value left by an earlier test in the same process would make
        // the picker refuse as busy (see the 30 case below); 10 is the idle value.
        VideoUploadStatusState.VideoUploadStatus = 10;
        main = TestSupport.signedInMain();
        web = main.findViewById(R.id.sosyal_webView);
        bar = main.findViewById(R.id.progress_bar_container);
        // Drops services started during sign-in so pick's getNextStartedService sees only what the
        // picker starts.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void wallVideoIsCompressedPreCreatedAndUploaded() throws Exception {
        // real = true runs ffmpeg, so these tests need /usr/bin/ffmpeg on the machine.
        File video = video("tatil.mp4", true);
        // Robolectric has no video decoder: it gets the clip's size, length and middle frame.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame time is in microseconds: 500000 is half of the 1000 ms duration, and the
        // bitmap matches the 320x240 size given above.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        VideoActivity picker = open(BASE + "/sube/12/yvideo?action=videoupload&subeId=12");
        // Before any file is chosen, the activity has asked for a content pick limited to video
        // types.
        assertEquals("video/*", shadowOf(picker).peekNextStartedActivityForResult().intent.getType());
        run(pick(picker, video));
        // Right after the service starts, the status is 20 and the bar shows the processing title;
        // the rest runs on background threads.
        assertEquals(20, VideoUploadStatusState.VideoUploadStatus);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(app.getString(R.string.progress_message_processedvideo), title());

        // waitFor keeps idling the main looper, so progress updates posted from background work
        // reach the title.
        waitFor(() -> title().equals(app.getString(R.string.progress_message_uploadvideo_background_uploadsuccess)));
        StubServer.Video v = server.Videos.get(0);
        assertTrue(v.Uploaded);
        assertEquals("12", v.Sube);
        assertEquals("tatil.mp4", v.FileName);
        assertTrue(v.Thumbnail.length() > 0);
        StubServer.Upload upload = server.Uploads.get(0);
        assertEquals("UploadedFile", upload.Field);
        // Re-encoded to H.264 by the real ffmpeg (the source is MPEG-4 part 2).
        assertTrue(new String(upload.Data, StandardCharsets.ISO_8859_1).contains("avc1"));
        // An empty output folder shows the compressed copy was deleted after the upload.
        assertEquals(0, outputDir().list().length);
        assertEquals(10, VideoUploadStatusState.VideoUploadStatus);

        bar.performClick();
        // Tapping the bar after a wall upload opens the edit page of the created video, built from
        // its server Id.
        assertEquals(BASE + "/sube/12/yvideo/" + v.Id + "/edit", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageVideoIsUploadedToItsPathAndOpensTheReturnUrl() throws Exception {
        File video = video("etkinlik.mp4", true);
        // The uploadPath value carries both the target path and a return URL; the assertions
        // expect /sayfa/5/dosya as the upload path and /sayfa/5 after tapping the bar.
        run(pick(open(BASE + "/duvar?action=videoUploadForUploadPath&uploadPath=/sayfa/5/dosya$000$returnUrl$002$/sayfa/5"), video));
        waitFor(() -> title().equals(app.getString(R.string.progress_message_uploadvideo_background_uploadsuccess_for_content)));
        // A page upload creates no video record, and the file is sent under the field Files rather
        // than UploadedFile.
        assertTrue(server.Videos.isEmpty());
        StubServer.Upload upload = server.Uploads.get(0);
        assertEquals("/sayfa/5/dosya", upload.Path);
        assertEquals("Files", upload.Field);
        assertEquals(0, outputDir().list().length);
        bar.performClick();
        assertEquals(BASE + "/sayfa/5", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pickerRefusesWhileBusyAndOffWiFiWhenWiFiOnly() {
        String link = BASE + "/sube/12/yvideo?action=videoupload&subeId=12";
        // Status 30 means a job is in progress, so the picker finishes at once with the busy toast
        // and never asks for a file.
        VideoUploadStatusState.VideoUploadStatus = 30;
        VideoActivity busy = open(link);
        assertTrue(busy.isFinishing());
        assertNull(shadowOf(busy).peekNextStartedActivityForResult());
        assertEquals(app.getString(R.string.video_upload_busy_message), ShadowToast.getTextOfLatestToast());

        VideoUploadStatusState.VideoUploadStatus = 10;
        ((MainApplication) app).SaveBooleanData("videoOnlyWiFiUpload", true);
        // network sets the NetworkInfo that ConnectivityManager reports; with the WiFi-only
        // preference saved, a mobile connection makes the picker refuse.
        network(ConnectivityManager.TYPE_MOBILE);
        VideoActivity mobile = open(link);
        assertTrue(mobile.isFinishing());
        assertNull(shadowOf(mobile).peekNextStartedActivityForResult());
        assertEquals(app.getString(R.string.video_upload_wifi_only_message), ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_WIFI);
        // Once the active network is WiFi, the same link reaches the GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(open(link)).peekNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void failedCompressionShowsTheErrorAndFailedUploadRollsBack() throws Exception {
        String link = BASE + "/sube/12/yvideo?action=videoupload&subeId=12";
        // A text file named .mp4 makes compression fail; the title ends with -100, the number bar
        // hides, the status returns to 10 and nothing reaches the server.
        run(pick(open(link), video("bozuk.mp4", false)));
        waitFor(() -> title().endsWith(" -100"));
        assertEquals(app.getString(R.string.video_trimpreview_prepare_onfailure) + " -100", title());
        assertEquals(View.GONE, main.findViewById(R.id.progress_numberbar).getVisibility());
        assertEquals(10, VideoUploadStatusState.VideoUploadStatus);
        assertTrue(server.Videos.isEmpty());
        assertTrue(server.Uploads.isEmpty());

        // The compressed file turns unreadable (a folder) before the upload: the upload fails,
        // the pre-created video is deleted on the server and the local output removed.
        run(pick(open(link), video("tatil.mp4", true)));
        // 30: compressed, the pre-create request is under way and the upload not yet started.
        waitFor(() -> VideoUploadStatusState.VideoUploadStatus == 30);
        // At status 30 exactly one compressed file exists; replacing it with a folder of the same
        // name makes reading it for upload fail.
        File[] out = outputDir().listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].delete() && out[0].mkdir());
        // Waits for both the -103 title and the rollback, which empties server.Videos.
        waitFor(() -> title().endsWith(" -103") && server.Videos.isEmpty());
        assertFalse(out[0].exists());
        assertTrue(server.Uploads.isEmpty());
        assertEquals(10, VideoUploadStatusState.VideoUploadStatus);
    }

    @Test
    public void failedPageUploadAfterAWallVideoLeavesThatVideoOnTheServer() throws Exception {
        File video = video("tatil.mp4", true);
        // run returns the service instance, so the second job goes to the same object through
        // onStartCommand with start id 2.
        VideoCompressionService service = run(pick(open(BASE + "/sube/12/yvideo?action=videoupload&subeId=12"), video));
        waitFor(() -> title().equals(app.getString(R.string.progress_message_uploadvideo_background_uploadsuccess)));
        // The same service uploads to a page path that the server refuses (404).
        service.onStartCommand(pick(open(BASE + "/duvar?action=videoUploadForUploadPath&uploadPath=/yalbumpicturemobile/new"), video), 0, 2);
        waitFor(() -> title().endsWith(" -103"));
        // A rollback DELETE, if any was sent, has ended once a task queued after it has run.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so get() returns only after every
        // task queued earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get();
        // The first video must still be there and marked uploaded: the failed second job must not
        // roll it back.
        assertTrue(server.Videos.get(0).Uploaded);
    }

    @Test
    public void jobAfterAFailedPreCreateOnTheSameServiceIsUploaded() throws Exception {
        String link = BASE + "/sube/12/yvideo?action=videoupload&subeId=12";
        File video = video("tatil.mp4", true);
        // The session has ended: the pre-create is refused and the compressed file is left.
        server.Sessions.clear();
        VideoCompressionService service = run(pick(open(link), video));
        // The refused pre-create surfaces as the prepare-error toast.
        waitFor(() -> app.getString(R.string.video_trimpreview_prepare_error).equals(ShadowToast.getTextOfLatestToast()));
        // Drops any activity main started after the refusal, so open later reads the VideoActivity
        // intent.
        shadowOf(main).clearNextStartedActivities();
        TestSupport.signIn();
        service.onStartCommand(pick(open(link), video), 0, 2);
        String done = app.getString(R.string.progress_message_uploadvideo_background_uploadsuccess);
        // Waiting for either success or -100 makes a compression failure end in the assertion
        // below rather than in a timeout.
        waitFor(() -> title().equals(done) || title().endsWith(" -100"));
        assertEquals(done, title());
    }

    private VideoActivity open(String url) {
        // shouldOverrideUrlLoading must return true: the WebView does not load the link, and
        // MainActivity starts VideoActivity instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(VideoActivity.class, next).setup().get();
    }

    private Intent pick(VideoActivity picker, File video) {
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Answers the activity's own pick request with a successful result that carries the file
        // URI.
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        assertTrue(picker.isFinishing());
        // The picker hands the job off as a started service and finishes.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VideoCompressionService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    private VideoCompressionService run(Intent service) {
        // Builds the service, calls create, then sends one startCommand with start id 1; later
        // jobs on the same instance use higher ids.
        return Robolectric.buildService(VideoCompressionService.class, service).create().startCommand(0, 1).get();
    }

    /** A one-second MPEG-4 clip made by ffmpeg, or a file that is no video. */
    private File video(String name, boolean real) throws Exception {
        // Files live in the app's internal files folder; the name becomes FileName on the server
        // (tatil.mp4 in the first test).
        File file = new File(app.getFilesDir(), name);
        if (!real) {
            Files.write(file.toPath(), "no video".getBytes(StandardCharsets.UTF_8));
        } else {
            // lavfi testsrc gives a 1 s, 320x240, 10 fps pattern encoded as MPEG-4 part 2, so the
            // service has to re-encode it; the exit code check fails the test if ffmpeg fails.
            Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10",
                    "-c:v", "mpeg4", file.getPath()).redirectErrorStream(true).start();
            assertEquals(0, p.waitFor());
        }
        return file;
    }

    private File outputDir() {
        // Compressed copies are written here, and the tests check it is empty after a job ends.
        return new File(app.getExternalCacheDir(), "OkulAile");
    }

    private String title() {
        // The progress bar's title carries every status and error message the tests check.
        return ((TextView) main.findViewById(R.id.pogress_title)).getText().toString();
    }

    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }
}
