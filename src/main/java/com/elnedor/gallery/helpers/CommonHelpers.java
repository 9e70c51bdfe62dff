package com.elnedor.gallery.helpers;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elnedor.okulaile.Models.SystemVariables;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class CommonHelpers {

    // Saves into Pictures/OkulAile/folderName; null on failure.
    public static Uri getImageUri(Bitmap bitmap, boolean png, String folderName) {
        try {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    SystemVariables.ImageDownloadFolderName + File.separator + folderName);
            folder.mkdirs();
            File file = new File(folder, UUID.randomUUID().toString() + (png ? ".png" : ".jpg"));
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return Uri.fromFile(file);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        Cursor cursor = activity.getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }
}
