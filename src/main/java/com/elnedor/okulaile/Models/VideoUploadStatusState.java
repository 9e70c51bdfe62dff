package com.elnedor.okulaile.Models;

/**
 * The video upload's state: 10 idle, 20 compressing, 30 pre-creating.
 */
public class VideoUploadStatusState {
    /**
     * Static, so it is shared process-wide. VideoActivity refuses a new pick unless it is 10.
     */
    public static int VideoUploadStatus = 10;
}
