// Stand-in for android-upload-service's UploadService settings (no service: uploads run on a thread).
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

public class UploadService {

    public static String NAMESPACE;
    public static OkHttpStack HTTP_STACK;
}
