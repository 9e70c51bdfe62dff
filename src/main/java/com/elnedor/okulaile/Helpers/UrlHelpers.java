package com.elnedor.okulaile.Helpers;

public class UrlHelpers {
    public static String UrlAnchorRemove(String url) {
        int anchor = url.indexOf('#');
        return anchor < 0 ? url : url.substring(0, anchor);
    }
}
