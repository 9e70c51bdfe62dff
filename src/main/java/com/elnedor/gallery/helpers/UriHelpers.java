package com.elnedor.gallery.helpers;

import android.net.Uri;

public class UriHelpers {
    public static String UriToHostName(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            throw new IllegalArgumentException("Url has no host: " + url);
        }
        return host;
    }
}
