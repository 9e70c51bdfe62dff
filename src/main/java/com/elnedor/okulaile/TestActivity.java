/*
 * Opens a picker for one or more images as soon as the screen is created, and resolves each chosen
 * Uri to its MediaStore DATA column value when the result comes back. A single pick lands in
 * imageEncoded. A multi-pick fills imagesEncodedList and leaves imageEncoded holding the last
 * item's value. Any result other than a successful one for PICK_IMAGE_MULTIPLE shows a toast, and
 * any exception during resolution is caught and shown as a toast.
 */
package com.elnedor.okulaile;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity {
    String imageEncoded;
    List<String> imagesEncodedList;
    /**
     * Request code that onActivityResult matches to recognise the picker's answer.
     */
    int PICK_IMAGE_MULTIPLE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        Intent intent = new Intent();
        intent.setType("image/*");
        // EXTRA_ALLOW_MULTIPLE lets the picker return several images as ClipData instead of a
        // single data Uri.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The second setAction replaces the first, so the intent is sent as ACTION_OPEN_DOCUMENT.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

        // A recreated screen keeps the chooser that is already open.
        if (savedInstanceState == null)
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_MULTIPLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // When an Image is picked
            if (requestCode == PICK_IMAGE_MULTIPLE && resultCode == RESULT_OK
                    && null != data) {
                // Get the Image from data
                String[] filePathColumn = {MediaStore.Images.Media.DATA};



                // A fresh list is made for each result, so values from earlier picks are
                // discarded.
                imagesEncodedList = new ArrayList<String>();
                // A single selection arrives through getData and a multi-selection through
                // getClipData, so the single Uri is checked first.
                if(data.getData()!=null){

                    Uri mImageUri=data.getData();

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(mImageUri,
                            filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();

                    // Only the DATA column is in the projection, so its index is looked up by the
                    // name taken from filePathColumn.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imageEncoded  = cursor.getString(columnIndex);
                    cursor.close();

                } else {
                    if (data.getClipData() != null) {
                        ClipData mClipData = data.getClipData();
                        ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
                        for (int i = 0; i < mClipData.getItemCount(); i++) {

                            ClipData.Item item = mClipData.getItemAt(i);
                            Uri uri = item.getUri();
                            mArrayUri.add(uri);
                            // Get the cursor
                            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                            // Move to first row
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            imageEncoded = cursor.getString(columnIndex);
                            imagesEncodedList.add(imageEncoded);
                            cursor.close();

                        }
                        // Logs only the number of Uris gathered; the resolved values stay in
                        // imagesEncodedList.
                        Log.v("LOG_TAG", "Selected Images" + mArrayUri.size());
                    }
                }
            } else {
                Toast.makeText(this, "You haven't picked Image",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any failure while querying, including a null cursor, ends here with a generic toast.
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG)
                    .show();
        }

        // The base class still receives the result after local handling, on the error paths as
        // well.
        super.onActivityResult(requestCode, resultCode, data);

    }
}
