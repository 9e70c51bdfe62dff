/*
 * Integer codes for an upload progress bar's state: active, finished or failed.
 */
package com.elnedor.okulaile.Models;

public class UploadProgressBarStatuses {
    public final static int Active = 10;
    public final static int Finish = 20;
    public final static int Error = 30;
}
