/*
 * Loads an image by URL through Universal Image Loader and saves the bitmap under a folder using
 * CommonHelpers.getImageUri. It then registers the saved file in the MediaStore. The handler gets
 * onStart before loading, then onFinish after the MediaStore insert. It gets onError when loading
 * fails or no file URI comes back.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elnedor.gallery.helpers.CommonHelpers;
import com.elnedor.okulaile.Handlers.ImageDownloadHanler;

import java.io.File;

public class DownloadHelpers {
    public static void DownloadImageWithUrl(final Activity activity, final ImageLoader imageLoader,  final String folderName, final String imageUrl, final ImageDownloadHanler handler){
        handler.onStart();

        imageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null URI means the bitmap was not saved, so the method reports an error and
                // skips the MediaStore insert.
                Uri uri = CommonHelpers.getImageUri(loadedImage,false, folderName);

                if(uri ==null){
                    handler.onError();
                    return;
                }
                String finalFilePath = new File(uri.getPath()).getAbsolutePath();

                // The row stores the absolute file path in DATA and the current time as
                // DATE_TAKEN, and sets the MIME type to JPEG.
                ContentValues image = new ContentValues();
                image.put(MediaStore.Images.Media.DATE_TAKEN,
                        System.currentTimeMillis());
                image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                image.put(MediaStore.Images.Media.DATA, finalFilePath);

                activity.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                image);
                if (handler != null) {
                    handler.onFinish();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                handler.onError();
            }
        });
    }
}
