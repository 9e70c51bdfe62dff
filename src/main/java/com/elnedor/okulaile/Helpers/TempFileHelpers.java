package com.elnedor.okulaile.Helpers;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class TempFileHelpers {
    /**
     * Writes the bitmap as a JPEG into the cache dir under a name starting with prefix; returns its
     * path, or null on failure.
     */
    public static String WriteBitmapTempFile(Context context, Bitmap bitmap, String prefix) {
        try {
            File file = File.createTempFile(prefix, ".jpg", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void DeleteTempFileWithPrefix(Context context, String prefix) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.getName().startsWith(prefix))
                file.delete();
        }
    }
}
