/*
 * Loads a gallery's JSON description from the URL in the "gallery_url" extra, hands the parsed
 * result to GalleryActivity and serves only as a loading step. onCreate strips the URL anchor,
 * adds a version parameter and runs OkulAileRequestTask. On success the JSON becomes a
 * GalleryViewModel whose fields are copied into intent extras, then GalleryActivity starts and
 * this activity finishes; on failure a general error toast is shown and the activity finishes.
 * Relative image paths in the response are made absolute against the https form of the gallery
 * URL's host.
 */
package com.elnedor.okulaile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnedor.gallery.activities.GalleryActivity;
import com.elnedor.gallery.models.GalleryGridItemModel;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.Helpers.UrlHelpers;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGallery extends AppCompatActivity
{
    Activity _activity;
    String _galleryUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_gallery);

        // Built up front and final so that the anonymous DataHandler can fill it in and start it.
        final Intent intent = new Intent(this, GalleryActivity.class);
        _activity = this;
        Bundle extras = getIntent().getExtras();
        _galleryUrl = UrlHelpers.UrlAnchorRemove(extras.getString("gallery_url"));

        final String httpsHost = "https://" + Uri.parse(_galleryUrl).getHost();
        final String errorMessage = getString(R.string.error_general_message);

        // Adds version=2 only when no version parameter is present: ".../g?id=1" becomes
        // ".../g?id=1&version=2" and ".../g" becomes ".../g?version=2".
        if(!_galleryUrl.contains("version="))
        {
            if(_galleryUrl.contains("?"))
                _galleryUrl += "&version=2";
            else
                _galleryUrl += "?version=2";
        }

        OkulAileRequestTask okulAileRequestTask = new OkulAileRequestTask(getApplication(), _galleryUrl, "GET", null, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data)
            {
                GalleryViewModel galleryViewModels = JsonToGalleryGridItemModels(httpsHost, data);
                intent.putParcelableArrayListExtra("galleryItems", galleryViewModels.gridItemModels);
                intent.putExtra("title", galleryViewModels.DisplayName);
                intent.putExtra("editRight", galleryViewModels.EditRight);
                intent.putExtra("galleryUrl", _galleryUrl);
                intent.putExtra("galleryId", galleryViewModels.Id);

                intent.putExtra("pictureCount", galleryViewModels.PictureCount);
                intent.putExtra("photoLimit", galleryViewModels.PhotoLimit);
                intent.putExtra("hasPhotoLimit", galleryViewModels.HasPhotoLimit);
                intent.putExtra("remainingUploadPictureCount", galleryViewModels.RemainingUploadPictureCount);

                // Finishing right after startActivity takes this loading screen off the back
                // stack.
                _activity.startActivity(intent);
                _activity.finish();
            }

            @Override
            public void onFailure(String errorMessageL)
            {
                // The server's message is ignored; the user sees the general error string that was
                // read before the request started.
                ToastHelpers.ShowToast(_activity, errorMessage);
                _activity.finish();
            }
        });

        okulAileRequestTask.execute();

    }

    /**
     * A null response gives an empty model with an empty item list. A JSONException stops parsing
     * at the failing key: fields read before it keep their values and later ones keep their
     * defaults. Boxed Boolean fields that were never read stay null. gridItemModels keeps the
     * empty list from the constructor, because it is assigned only after the whole loop finishes.
     */
    private GalleryViewModel JsonToGalleryGridItemModels(String httpsHost, JSONObject jsonObject) {

        GalleryViewModel galleryViewModel = new GalleryViewModel();

        if (jsonObject == null)
            return galleryViewModel;

        try
        {
            JSONObject dataJsonArray = jsonObject.getJSONObject("Data");
            JSONArray dataArray = dataJsonArray.getJSONArray("Pictures");
            ArrayList<GalleryGridItemModel> gridItemModels = new ArrayList<>();

            galleryViewModel.DisplayName = dataJsonArray.getString("DisplayName");
            galleryViewModel.EditRight = dataJsonArray.getBoolean("EditRight");
            galleryViewModel.Id = dataJsonArray.getString("Id");

            galleryViewModel.HasPhotoLimit  = dataJsonArray.getBoolean("HasPhotoLimit");
            galleryViewModel.PhotoLimit = dataJsonArray.getInt("PhotoLimit");
            galleryViewModel.PictureCount = dataJsonArray.getInt("PictureCount");
            galleryViewModel.RemainingUploadPictureCount = dataJsonArray.getInt("RemainingUploadPictureCount");


            for (int i = 0; i < dataArray.length(); i++)
            {

                JSONObject dataItemDic = dataArray.getJSONObject(i);
                // Each picture gives a thumbnail URL from "ImageTumbUrl", a display URL from
                // "ImageOriginalUrl" and its "Id", in that order of constructor arguments:
                // display, thumbnail, id.
                String thumbImageUrl = ImageGallery.BuildImageUrl(httpsHost, dataItemDic.getString("ImageTumbUrl"));
                String displayImageUrl = ImageGallery.BuildImageUrl(httpsHost, dataItemDic.getString("ImageOriginalUrl"));
                String id = dataItemDic.getString("Id");
                GalleryGridItemModel galleryGridItemModel = new GalleryGridItemModel(displayImageUrl, thumbImageUrl, id);

                gridItemModels.add(galleryGridItemModel);

            }

            galleryViewModel.gridItemModels = gridItemModels;

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return galleryViewModel;

    }

    public static strictfp String BuildImageUrl(String httpsHost, String url) {

        if(!url.contains("http://") && !url.contains("https://"))
            return httpsHost + url;

        return url;

    }

    /**
     * Holds the gallery fields that onSuccess copies one by one into GalleryActivity's intent
     * extras.
     */
    private class GalleryViewModel
    {
        public GalleryViewModel(ArrayList<GalleryGridItemModel> galleryGridItemModels, String id, String displayName, String description)
        {
            gridItemModels = galleryGridItemModels;
            Id = id;
            Description = description;
            DisplayName = displayName;
        }

        /**
         * Starts with an empty list, so a model returned for null or failed input still has a
         * non-null item list.
         */
        public GalleryViewModel()
        {
            gridItemModels = new ArrayList<>();
        }

        public Boolean EditRight;
        public Boolean HasPhotoLimit;

        public int PhotoLimit;
        public int PictureCount;
        public int RemainingUploadPictureCount;

        public ArrayList<GalleryGridItemModel> gridItemModels;
        public String Id;
        public String Description;
        public String DisplayName;
    }
}
