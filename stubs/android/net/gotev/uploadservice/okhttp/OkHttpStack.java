// Stand-in for android-upload-service's OkHttpStack: holds the OkHttpClient the uploads use.
package net.gotev.uploadservice.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpStack {

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
