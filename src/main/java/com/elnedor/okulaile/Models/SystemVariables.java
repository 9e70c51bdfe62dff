/*
 * Constants shared across the app: log tag, image download folder name, default HTTP scheme and
 * development API host.
 */
package com.elnedor.okulaile.Models;

public class SystemVariables {
    public final static String LogTag = "okulAile";
    public final static String ImageDownloadFolderName = "OkulAile";
    public final static String DefaultHttpScheme = "https://";

    public final static String DevelopmentApiDomain = "api.schoolapp.example";
}
