/*
 * Downloads an image, saves it as a JPEG on external storage and opens the system share chooser
 * for it. A non-cancelable progress dialog shows the whole time. It is dismissed on both the
 * success and failure paths of the loader callback.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareHelpers {
    public static void DownloadAndShareImage(final Activity activity, String imgUrl) {
        final Resources resources = activity.getResources();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(resources.getString(R.string.gallery_shared_media));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The image loader is set up with default configuration and initialised on every call
        // before loading starts.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        imageLoader.loadImage(imgUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Re-encodes the bitmap as JPEG at quality 95 in memory, before anything is
                    // written to disk.
                    loadedImage.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

                    String path = Environment.getExternalStorageDirectory() + "/OkulAile";
                    File file2 = new File(path);
                    // The file name is fixed, so each share overwrites the previously shared image
                    // in the OkulAile folder.
                    String image_name = "sharedimage.jpg";
                    File destination = null;

                    if (!file2.exists()) {
                        file2.mkdir();
                    }

                    destination = new File(path, image_name);
                    FileOutputStream fo;
                    fo = new FileOutputStream(destination);
                    fo.write(bytes.toByteArray());
                    fo.close();
                    destination.createNewFile();

                    // Sharing starts only after the file has been fully written and closed, so the
                    // receiving app reads complete data.
                    ShareImage(activity, destination);

                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    L.e(ioException);
                    ToastHelpers.ShowToast(activity, resources.getString(R.string.error_general_message));
                } catch (Exception ioException) {
                    ioException.printStackTrace();
                    L.e(ioException);
                    ToastHelpers.ShowToast(activity, resources.getString(R.string.error_general_message));
                }
                // Dismissing a dialog that belongs to a finishing activity may throw, which is why
                // isFinishing is checked first.
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ToastHelpers.ShowToast(activity, resources.getString(R.string.error_general_message));
                if (progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * Puts the file as a file URI in EXTRA_STREAM with a generic image type. It wraps the intent
     * in a chooser so the user picks the receiving app.
     */
    private static void ShareImage(Context context, File imageFile) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        context.startActivity(Intent.createChooser(shareIntent, "Paylaşın"));
    }
}
