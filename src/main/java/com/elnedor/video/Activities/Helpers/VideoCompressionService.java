/*
 * Compresses a picked video with FFmpeg into the app's external cache, then uploads the result in
 * the background as a multipart request. A start command stores the job's inputs in fields and
 * starts compression. When FFmpeg finishes without failure, the action extra picks one of two
 * paths: a direct upload to the post URL, or a pre-create request to the server followed by an
 * upload whose id is the server's video id. Progress and errors go to one notification and to the
 * main activity's progress view, and a shared static status value is set as each stage starts and
 * ends. Upload callbacks come back to this service as the delegate, and failed, cancelled or
 * non-2xx uploads delete the local file and roll back any pre-created server video.
 */
package com.elnedor.video.Activities.Helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.elnedor.gallery.helpers.BackgroundUploadHelpers;
import com.elnedor.okulaile.Exceptions.VideoCompressionRollbackException;
import com.elnedor.okulaile.Exceptions.VideoCompressionServiceException;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.Helpers.ImageHelpers;
import com.elnedor.okulaile.MainActivity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.BroadcastsNames;
import com.elnedor.okulaile.Models.UploadProgressBarStatuses;
import com.elnedor.okulaile.Models.VideoUploadStatusState;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

import org.json.JSONObject;

/**
 * The service is its own upload delegate, so the callbacks below receive every upload it starts.
 * onBind returns null, so it works only through start commands.
 */
public class VideoCompressionService extends Service implements UploadStatusDelegate {

    NotificationManager notificationManager;
    /**
     * One id for every notification this service posts, so each new message replaces the last one
     * instead of stacking up. onFinish cancels it by the same id.
     */
    int videoCompressionNotificationId = 100;
    /**
     * Source video location, used three ways: FFmpeg reads it as the -i input, MediaPlayer reads
     * it for the length, and ThumbnailUtils reads it for the preview image.
     */
    String _originalVideoFileUrl;
    String _subeId;
    String _videoFileName;
    String _postUrl;
    String _editLink;
    /**
     * The returnUrl query parameter of _postUrl. After a successful direct-path upload it becomes
     * the action target of the finish update.
     */
    String _redirectPath;
    /**
     * Length of the source in whole seconds, and the divisor in getProgress. It is 0 when
     * MediaPlayer could not open the file.
     */
    long _videoTotalDur;
    /**
     * Chosen anew by every start command, so each job on the same service instance writes to its
     * own file.
     */
    String _outputVideoPath;
    /**
     * The output file of each started upload, by upload id, so an ending upload deletes its own
     * file and not one that a later job is writing or uploading.
     */
    Map<String,String> _uploadFiles=new HashMap<>();
    /** Upload ids of direct-path uploads. They have no pre-created server video to roll back. */
    Set<String> _directUploadIds=new HashSet<>();
    /**
     * Server id from the pre-create reply. The pre-create upload uses it both as its upload id and
     * as the preCreatedVideoId parameter.
     */
    String _videoId;
    /**
     * The value "videoUploadForUploadPath" selects the direct upload, and any other value selects
     * the pre-create path. It is read when compression ends and again in onCompleted.
     */
    String _action;
    MainApplication _mainApplication;
    /**
     * Set by FFmpeg's onFailure and read by onFinish, so a failed run does not go on to upload.
     * Each start command resets it.
     */
    boolean _videoCompressOnFailure;

    @Override
    public void onCreate() {
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        _mainApplication=(MainApplication)getApplication();

        // Subfolder of the external cache that holds the compressed outputs. It is created here so
        // FFmpeg has a directory to write into.
        File okulAileDirectory = new File(_mainApplication.getExternalCacheDir(), "OkulAile");
        if(!okulAileDirectory.exists()){
            okulAileDirectory.mkdirs();
        }

        FFmpeg.getInstance(this).isSupported();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a service with a null intent under the superclass's default
        // return value. Then no extras exist, so this call starts no job.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        _originalVideoFileUrl=intent.getStringExtra("originalVideoFileUrl");
        _videoFileName=intent.getStringExtra("videoFileName");
        _postUrl=intent.getStringExtra("postUrl");
        _subeId=intent.getStringExtra("subeId");
        _action=intent.getStringExtra("action");
        String randomFileName=UUID.randomUUID().toString()+".mp4";
        // A fresh random name per command gives each job its own output file in the cache
        // subfolder.
        _outputVideoPath=new File(_mainApplication.getExternalCacheDir(), "OkulAile").getPath()+File.separator+randomFileName;
        _redirectPath=Uri.parse(_postUrl).getQueryParameter("returnUrl");
        _videoCompressOnFailure=false;
        // Computed before compression starts, because the progress callback divides by it.
        _videoTotalDur=getVideoLength();

        startCompressing();

        return super.onStartCommand(intent, flags, startId);
    }

    private void startCompressing(){
        // The shared status becomes 20 while compressing. The end paths of this service set it
        // back to 10.
        VideoUploadStatusState.VideoUploadStatus=20;
        notifyMessage(getString(R.string.progress_message_processedvideo));
        SendUploadBroadcastData(getString(R.string.progress_message_processedvideo),-1,UploadProgressBarStatuses.Active,null);

        // x264 video capped at 500k with a 1000k buffer, and AAC audio, with -strict -2 allowing
        // experimental encoders. The scale filter fits the picture inside 854x480 while keeping
        // the display aspect. A wider source caps width at 854 and derives the height; any other
        // source caps height at 480 and derives the width. The derived side is rounded down to
        // even. Example: 1920x1080 with sar 1 has dar 1.7778, which is not above 1.7792, so
        // h=min(480,1080)=480 and w=2*trunc(1920*480/1080/2)=2*trunc(426.67)=852.
        String [] convertParams = new String []{
                "-i",//input
                _originalVideoFileUrl,//path
                "-c:v",//video
                "libx264",//codec
                "-b:v",//bit rate
                "500k",//rate
                "-maxrate",//max rate
                "500k",//rate
                "-bufsize",//buffer
                "1000k",//kb
                "-crf",//constant rate factor
                "23",//quality level
                "-c:a",//audio
                "aac",//audio codec
                "-strict",
                "-2",
                "-vf",
                "scale=w='if(gt(dar,854/480),min(854,iw*sar),2*trunc(iw*sar*oh/ih/2))':h='if(gt(dar,854/480),2*trunc(ih*ow/iw/sar/2),min(480,ih))'",//resolution
                _outputVideoPath//output
        };
        try {
            FFmpeg.getInstance(this).execute(convertParams,new ExecuteBinaryResponseHandler(){
                @Override
                public void onFailure(String s) {
                    // Marks the run as failed so onFinish does not start an upload of a partial or
                    // missing output file.
                    _videoCompressOnFailure=true;
                    notifyMessage(getString(R.string.video_trimpreview_prepare_onfailure)+" -100");
                    SendUploadBroadcastData(getString(R.string.video_trimpreview_prepare_onfailure)+" -100",-1,UploadProgressBarStatuses.Error,null);
                    VideoUploadStatusState.VideoUploadStatus=10;
                    Log.e("okulAile","onFailure "+s);
                    Crashlytics.logException(new VideoCompressionServiceException(s,-100));
                }
                @Override
                public void onSuccess(String s) {
                    Log.d("okulAile","SUCCESS with output : "+s);
                }
                @Override
                public void onProgress(String s) {
                    // getProgress returns -1 when the time or the division fails, 0 for lines
                    // without a speed field (ignored here), and otherwise a percentage.
                    long progress = getProgress(s);
                    if(progress==-1){
                        String progressLongMsg=getString(R.string.progress_message_compressingvideolong);
                        notifyMessage(progressLongMsg);
                        // With no computable percentage, a generic long-running message goes out
                        // with a fixed progress value of 61.
                        SendUploadBroadcastData(progressLongMsg,61,UploadProgressBarStatuses.Active,null);
                    }
                    else if(progress>0) {
                        // The notification gets the percentage formatted into its text, while the
                        // progress view gets the raw title and the number separately.
                        String progressMessage=String.format(getString(R.string.progress_message_compressingvideo),progress);
                        notifyMessage(progressMessage);
                        SendUploadBroadcastData(getString(R.string.progress_message_compressingvideoraw),(int)progress,UploadProgressBarStatuses.Active,null);
                    }
                }
                @Override
                public void onStart() {
                }
                @Override
                public void onFinish() {
                    if(!_videoCompressOnFailure) {
                        // Clears the compression notification before the upload, whose
                        // notifications come from its own notification config.
                        notificationManager.cancel(videoCompressionNotificationId);
                        VideoUploadStatusState.VideoUploadStatus=10;
                        if(_action.equals("videoUploadForUploadPath")){
                            uploadVideoForPath();
                        }else {preUploadVideo();}
                    }
                }
            });
        } catch (Exception e){
            // Any exception thrown by execute ends the job here with the busy message. Nothing is
            // compressed or uploaded.
            VideoUploadStatusState.VideoUploadStatus=10;
            notifyMessage(getString(R.string.video_upload_busy_message));
            SendUploadBroadcastData(getString(R.string.video_upload_busy_message),-1,UploadProgressBarStatuses.Error,null);
            Crashlytics.logException(new VideoCompressionServiceException(e));
        }
    }

    private void preUploadVideo() {
        // Status 30 marks the pre-create request stage.
        VideoUploadStatusState.VideoUploadStatus = 30;

        // A bodiless POST asks the server to pre-create a video record for this sube. Its reply
        // supplies the id and edit link that the upload needs.
        OkulAileRequestTask preUploadTask=new OkulAileRequestTask(getApplication(), "/sube/" + _subeId + "/yvideo/new?preCreate=true", "POST", null, new DataHandler<JSONObject>() {

            @Override
            public void onFailure(String requestError) {
                notifyMessage(getString(R.string.video_trimpreview_prepare_onfailure)+" -102");
                SendUploadBroadcastData(getString(R.string.video_trimpreview_prepare_onfailure)+ " -102",-1,UploadProgressBarStatuses.Error,null);
                Crashlytics.logException(new VideoCompressionServiceException(requestError,-102));
                // A failed request is reported as -102, and no upload follows.
                VideoUploadStatusState.VideoUploadStatus = 10;                    }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result != null) {
                        // The reply must contain a Data object with videoId and editLink. A
                        // missing key throws JSONException, which the catch below reports as -101.
                        JSONObject jsonObjectData = result.getJSONObject("Data");
                        _videoId = jsonObjectData.getString("videoId");
                        _editLink = jsonObjectData.getString("editLink");
                        uploadVideoFile();
                    } else {
                        // A null reply shows only a toast. The notification and the progress view
                        // are not updated in this case.
                        Toast.makeText(_mainApplication, getString(R.string.video_trimpreview_prepare_error), Toast.LENGTH_LONG).show();
                        VideoUploadStatusState.VideoUploadStatus = 10;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    notifyMessage(getString(R.string.video_trimpreview_prepare_onfailure) + " -101");
                    SendUploadBroadcastData(getString(R.string.video_trimpreview_prepare_onfailure)+ " -101",-1,UploadProgressBarStatuses.Error,null);
                    VideoUploadStatusState.VideoUploadStatus = 10;
                    Crashlytics.logException(ex);
                }
            }
        });
        preUploadTask.execute();
    }

    private void uploadVideoForPath(){
        try {
            Bundle activityReturnData=new Bundle();
            // The bundle goes into the notification config built for MainActivity and carries the
            // redirect target for this upload.
            activityReturnData.putString("actionType", "redirectPath");
            activityReturnData.putString("redirectPath", _redirectPath);

            UploadNotificationConfig notificationConfig = BackgroundUploadHelpers.BuildNotificationConfig(VideoCompressionService.this,MainActivity.class,20,activityReturnData);
            // The app's cookie string is sent as a Cookie header so the post URL receives the same
            // cookies as the app's other requests.
            String cookieString = CookieHelpers.GetOkulAileCookieString(_mainApplication);
            // The upload id later comes back to onError, onCompleted and onCancelled. This path has
            // no pre-created video, so it gets a new id and never _videoId, which may be left over
            // from a previous job.
            String uploadId=UUID.randomUUID().toString();
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(VideoCompressionService.this, uploadId, _postUrl)
                    .setNotificationConfig(notificationConfig)
                    .addHeader("Cookie",cookieString)
                    .setMaxRetries(3)
                    .addFileToUpload(_outputVideoPath, "Files");
            multipartUploadRequest.setDelegate(VideoCompressionService.this);
            // Both entries are stored before startUpload, so any callback for this id already
            // finds its file and its direct-path mark.
            _directUploadIds.add(uploadId);
            _uploadFiles.put(uploadId,_outputVideoPath);
            multipartUploadRequest.startUpload();
        }catch (Exception exception) {
            Log.e("AndroidUploadService", exception.getMessage(), exception);
            VideoUploadStatusState.VideoUploadStatus=10;
            notifyMessage(getString(R.string.video_trimpreview_prepare_onfailure)+" -103");
            SendUploadBroadcastData(getString(R.string.video_trimpreview_prepare_onfailure)+" -103",-1,UploadProgressBarStatuses.Error,null);
        }
    }

    private void uploadVideoFile(){
        try {
            Bundle activityReturnData=new Bundle();
            activityReturnData.putString("actionType", "redirectPath");
            activityReturnData.putString("redirectPath", _editLink);

            UploadNotificationConfig notificationConfig = BackgroundUploadHelpers.BuildNotificationConfig(VideoCompressionService.this,MainActivity.class,20,activityReturnData);
            String cookieString = CookieHelpers.GetOkulAileCookieString(_mainApplication);
            // The thumbnail comes from the original file, not the compressed output. A null bitmap
            // leaves the thumbnail parameter as an empty string.
            Bitmap previewImage= ThumbnailUtils.createVideoThumbnail(_originalVideoFileUrl, MediaStore.Images.Thumbnails.MINI_KIND);
            String previewImageString="";
            if(previewImage != null){
                previewImageString=ImageHelpers.bitmapToBase64String(previewImage);
            }
            // Sends the original file name, the Base64 thumbnail and the pre-created id as form
            // fields, asks for a JSON reply, and puts the compressed file under "UploadedFile".
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(VideoCompressionService.this, _videoId, _postUrl)
                    .setNotificationConfig(notificationConfig)
                    .addParameter("uploadedFileName", _videoFileName)
                    .addHeader("Cookie",cookieString)
                    .addHeader("Accept","application/json")
                    .addParameter("thumbnail",previewImageString)
                    .addParameter("preCreatedVideoId",_videoId)
                    .setMaxRetries(3)
                    .addFileToUpload(_outputVideoPath, "UploadedFile");
            multipartUploadRequest.setDelegate(VideoCompressionService.this);
            // Keyed by _videoId, which is also this upload's id, so the callbacks look up the file
            // by the id they receive.
            _uploadFiles.put(_videoId,_outputVideoPath);
            multipartUploadRequest.startUpload();


        }catch (Exception exception) {
            Log.e("AndroidUploadService", exception.getMessage(), exception);
            VideoUploadStatusState.VideoUploadStatus=10;
            notifyMessage(getString(R.string.video_trimpreview_prepare_onfailure)+" -103");
            SendUploadBroadcastData(getString(R.string.video_trimpreview_prepare_onfailure)+" -103",-1,UploadProgressBarStatuses.Error,null);
            Crashlytics.logException(exception);
        }
    }

    private void notifyMessage(String message){
        // Auto-cancel removes the notification when the user taps it.
        Notification notif = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notificationlogo)
                .build();
        // Posting under the fixed id replaces whatever message was shown before.
        notificationManager.notify(videoCompressionNotificationId, notif);
    }

    private void SendUploadBroadcastData(String postTitle,int postProgress,int postStatus,String postRedirectPath){
        Intent intent = new Intent();
        intent.setAction(BroadcastsNames.Upload);
        intent.putExtra("progress",postProgress);
        intent.putExtra("title",postTitle);
        intent.putExtra("status",postStatus);
        intent.putExtra("actionUrl",postRedirectPath);
        // The progress view is updated only while MainActivity.getInstance returns an instance.
        // Otherwise the update is dropped.
        MainActivity mainActivity=MainActivity.getInstance();
        if(mainActivity!=null) {
            mainActivity.UpdateProgressView(postTitle, postProgress, postStatus, postRedirectPath);
        }
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // Uses a fixed Turkish title with the percentage reported by the upload library.
        SendUploadBroadcastData("Video Yükleniyor..",uploadInfo.getProgressPercent(),UploadProgressBarStatuses.Active,null);
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        Log.e("okulAile",exception.getMessage(),exception);
        VideoCompressionRollbackException videoCompressionRollbackException = new VideoCompressionRollbackException(exception.getMessage(),-103);
        // An upload error is logged with code -103 and rolled back by the upload id.
        rollBackPreCreateVideo(uploadInfo.getUploadId(),videoCompressionRollbackException);
        // The timeout text is picked only when the exception message exists and contains
        // "timeout". A null message gets the generic text.
        SendUploadBroadcastData(exception.getMessage() != null && exception.getMessage().contains("timeout") ? "İşleminiz zaman aşımına uğradı, lütfen tekrar deneyin. Bu problem bağlantı hızınızdan kaynaklanabilir. -103" : "Bir problem oluştu. -103",-1,UploadProgressBarStatuses.Error,null);
        VideoUploadStatusState.VideoUploadStatus=10;
        Crashlytics.logException(exception);
    }
    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        Log.d("okulAile","activity upload onComplete");
        // Only a 2xx reply reaches the UI as Finish. Any other reply is shown as an upload error.
        if(serverResponse.getHttpCode()/100!=2){
            SendUploadBroadcastData("Bir problem oluştu. -103",-1,UploadProgressBarStatuses.Error,null);
        }else if(_action.equals("videoUploadForUploadPath")){
            SendUploadBroadcastData(getString(R.string.progress_message_uploadvideo_background_uploadsuccess_for_content),-1,UploadProgressBarStatuses.Finish,_redirectPath);
        }else {
            SendUploadBroadcastData(getString(R.string.progress_message_uploadvideo_background_uploadsuccess), -1, UploadProgressBarStatuses.Finish, _editLink);
        }
        VideoUploadStatusState.VideoUploadStatus=10;
        // Any reply outside 2xx is treated as a failed upload. The server record is rolled back,
        // with the HTTP code and body kept in the logged exception.
        if(serverResponse.getHttpCode()/100!=2){
            VideoCompressionRollbackException videoCompressionRollbackException = new VideoCompressionRollbackException(serverResponse.getBodyAsString(),serverResponse.getHttpCode());
            rollBackPreCreateVideo(uploadInfo.getUploadId(),videoCompressionRollbackException);
        }
        // Removes the compressed output once the server has replied, whatever the code.
        deleteVideoFile(uploadInfo.getUploadId());
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        // Cancellation is logged with code -1 and the upload id in its message. It sends no
        // progress update.
        VideoCompressionRollbackException videoCompressionRollbackException = new VideoCompressionRollbackException("onCancelled "+uploadInfo.getUploadId(),-1);
        rollBackPreCreateVideo(uploadInfo.getUploadId(),videoCompressionRollbackException);
    }

    private void rollBackPreCreateVideo(String uploadId,VideoCompressionRollbackException videoCompressionRollbackException) {
        // Sets the shared status to 10, logs the exception and deletes the local file before any
        // server request is made.
        VideoUploadStatusState.VideoUploadStatus=10;
        Crashlytics.logException(videoCompressionRollbackException);
        deleteVideoFile(uploadId);
        // The upload id is used as the server video id, because pre-created uploads are created
        // with _videoId as their id. A direct-path upload has no server video to delete.
        OkulAileRequestTask deleteTask=new OkulAileRequestTask(getApplication(), "/sube/hdof/yvideo/" + uploadId + "/?rollback=true", "DELETE", null, new DataHandler<JSONObject>() {
            @Override
            public void onFailure(String requestError) {

            }

            @Override
            public void onSuccess(JSONObject result) {

            }
        });
        // The DELETE is sent only for pre-create uploads. Ids recorded by uploadVideoForPath skip
        // it.
        if(!_directUploadIds.contains(uploadId)) {
            deleteTask.execute();
        }
    }
    private void deleteVideoFile(String uploadId) {
        // Uses the path stored for this upload id when it started, not the current
        // _outputVideoPath, which a later job may have replaced.
        File videoFile=new File(_uploadFiles.get(uploadId));
        videoFile.delete();
    }

    private long getVideoLength(){
        // MediaPlayer.create returns null when the file can't be opened. The length is then 0, the
        // division in getProgress throws, and progress is reported as -1.
        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(_originalVideoFileUrl));
        if (mp == null) {
            return 0;
        }
        // Truncates to whole seconds. For example, 90,500 ms gives 90.
        long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(mp.getDuration());
        mp.release();
        return durationSeconds;
    }

    private long getProgress(String message){
        try {
            // Only FFmpeg status lines that contain "speed" carry a time= field. Every other line
            // gives 0.
            if (message.contains("speed")) {
                // The character class excludes '.', so "time=00:01:23.45" captures "00:01:23". The
                // split then yields hours, minutes and seconds.
                String time_regex = "time=([\\d\\w:]+)";
                Pattern pattern = Pattern.compile(time_regex);
                Matcher matcher = pattern.matcher(message);
                matcher.find();

                String currentTime = String.valueOf(matcher.group(1));
                String[] currentTimeSplit = currentTime.split(":");
                long currentTotalTime = TimeUnit.HOURS.toSeconds(Long.parseLong(currentTimeSplit[0])) + TimeUnit.MINUTES.toSeconds(Long.parseLong(currentTimeSplit[1])) + Long.parseLong(currentTimeSplit[2]);
                // Integer percentage, truncated. For example, 0*3600 + 1*60 + 23 = 83 s of a 166 s
                // video gives 8300/166 = 50.
                long currentProgress = ((currentTotalTime * 100) / _videoTotalDur);
                Log.d("okulAile", "currentTime -> " + currentTotalTime + "s % -> " + currentProgress);
                return currentProgress;
            }
            return 0;
        }catch (Exception exception){
            // Any failure returns -1: no time= match (group then throws), fewer than three time
            // parts, a part that won't parse, or a zero total length.
            return -1;
        }
    }
}
