// Stand-in for android-upload-service's MultipartUploadRequest: sends the multipart POST through
// UploadService.HTTP_STACK's OkHttpClient on a thread and reports to the delegate on the main thread.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class MultipartUploadRequest {

    private final Context context;
    private final String uploadId;
    private final String serverUrl;
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int maxRetries;
    private UploadStatusDelegate delegate;
    private int lastPercent = -1;

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) {
        this.context = context;
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
    }

    /**
     * Ignores the config, so no upload notification appears, unlike in the library.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) {
        files.add(new String[]{parameterName, path});
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public String startUpload() {
        // Runs on a plain thread in the app's process, not in the library's UploadService.
        new Thread(() -> {
            for (int attempt = 0; ; attempt++) {
                try {
                    ServerResponse response = send();
                    post(() -> delegate.onCompleted(context, new UploadInfo(uploadId, 100), response));
                    return;
                } catch (Exception e) {
                    // Retries at once with no pause, where the library waits between attempts with
                    // a growing back-off.
                    if (attempt >= maxRetries) {
                        post(() -> delegate.onError(context, new UploadInfo(uploadId, lastPercent), null, e));
                        return;
                    }
                }
            }
        }, "upload-" + uploadId).start();
        return uploadId;
    }

    private ServerResponse send() throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] p : parameters) {
            builder.addFormDataPart(p[0], p[1]);
        }
        for (String[] f : files) {
            File file = new File(f[1]);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            builder.addFormDataPart(f[0], file.getName(), RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
        }
        final MultipartBody body = builder.build();
        final long total = body.contentLength();
        RequestBody counted = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return total;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long sent;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        sent += byteCount;
                        progress((int) (sent * 100 / total));
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
        Request.Builder request = new Request.Builder().url(serverUrl).post(counted);
        for (String[] h : headers) {
            request.addHeader(h[0], h[1]);
        }
        try (Response response = UploadService.HTTP_STACK.getClient().newCall(request.build()).execute()) {
            return new ServerResponse(response.code(), response.body().string());
        }
    }

    private void progress(final int percent) {
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        post(() -> delegate.onProgress(context, new UploadInfo(uploadId, percent)));
    }

    private void post(Runnable runnable) {
        if (delegate != null) {
            mainHandler.post(runnable);
        }
    }
}
