// Stand-in for Bravobit FFmpeg: runs Debian's ffmpeg program instead of a bundled binary.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final FFmpeg instance = new FFmpeg();

    /**
     * The context is ignored in this stub, while the library uses it to locate its ffmpeg binary.
     */
    public static FFmpeg getInstance(Context context) {
        return instance;
    }

    /**
     * This always returns true here, whereas the library first checks whether the device's CPU can
     * run its binary.
     */
    public boolean isSupported() {
        return true;
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        handler.onStart();
        new Thread(() -> {
            List<String> command = new ArrayList<>();
            command.add(new File("/usr/bin/ffmpeg").exists() ? "/usr/bin/ffmpeg" : "ffmpeg");
            command.addAll(Arrays.asList(cmd));
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
                success = process.waitFor() == 0;
            } catch (Exception e) {
                output.append(e);
            }
            boolean ok = success;
            mainHandler.post(() -> {
                if (ok) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }, "ffmpeg").start();
    }
}
