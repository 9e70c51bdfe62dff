package com.elnedor.okulaile.Helpers;

public class FileHelpers {
    /**
     * The MIME type the page's file input asks for: video pages take videos, picture and album pages
     * take images, any other page takes any file.
     */
    public static String GetUploadedFileContentType(String currentUrl) {
        if (currentUrl == null)
            return "*/*";
        if (currentUrl.contains("video"))
            return "video/*";
        if (currentUrl.contains("picture") || currentUrl.contains("album"))
            return "image/*";
        return "*/*";
    }
}
