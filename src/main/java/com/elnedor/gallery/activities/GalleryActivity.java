/*
 * Shows one gallery's images in a grid built from items passed in the launching intent, lets users
 * with edit rights add photos from the camera or a multi-image picker, and lets users select
 * images to download or delete. Picked or captured paths go through UploadImagesFromPath, which
 * decodes, rotates and resizes each image, writes it to a temp file tagged with an upload id and
 * hands the files to a background multipart upload; when that completes the gallery screen is
 * reopened and this activity finishes. Selection runs inside an ActionMode held in mActionMode,
 * while the checkbox visibility and select-all flags live on the adapter and are pushed through
 * showGridCheckBoxItems. Deletion sends one DELETE request with the joined ids, and downloads
 * start one download per selected item, counting callbacks in shared fields until the batch is
 * done.
 */
package com.elnedor.gallery.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.elnedor.gallery.adapters.GalleryGridViewAdapter;
import com.elnedor.gallery.helpers.BackgroundUploadHelpers;
import com.elnedor.gallery.helpers.CommonHelpers;
import com.elnedor.gallery.helpers.GridViewPrefences;
import com.elnedor.gallery.models.GalleryGridItemModel;
import com.elnedor.gallery.views.GalleryGridView;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Handlers.ImageDownloadHanler;
import com.elnedor.okulaile.Helpers.ActivityHelpers;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.Helpers.DownloadHelpers;
import com.elnedor.okulaile.Helpers.ImageHelpers;
import com.elnedor.okulaile.Helpers.LogHelpers;
import com.elnedor.okulaile.Helpers.PermissionHelpers;
import com.elnedor.okulaile.Helpers.StringHelpers;
import com.elnedor.okulaile.Helpers.TempFileHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.ImageGallery;
import com.elnedor.okulaile.MainActivity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.GalleryDataTransfer;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only to route the empty-state add button to the media picker.
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request code matched in onActivityResult for the camera result; the multi-image picker uses
     * the literal 2000 instead.
     */
    static final int REQUEST_IMAGE_CAPTURE = 111;
    /**
     * Passed to PermissionHelpers when the picker checks its permissions;
     * onRequestPermissionsResult here acts only on REQUEST_PERMISSION_DOWNLOAD.
     */
    private final static int PERMISSIONS_REQUEST_MediaPickerDialog = 10;
    private static final int REQUEST_PERMISSION_DOWNLOAD = 100;
    /**
     * Preference key for the grid column count, written by changeGridColumn and read back in
     * onCreate.
     */
    private static final String GridViewColumnSizePrefKey = "columnSize";
    /**
     * Intent extra key under which callers put a parcelable ArrayList of GalleryGridItemModel to
     * show in the grid.
     */
    public  static final String GridViewItemsKey = "galleryItems";
    Activity activity;
    /**
     * Read from the extras; it reveals the add menu item, the delete action and the empty-state
     * add button, and is passed to the adapter.
     */
    boolean editRight = false;
    String galleryId;
    String galleryUrl;
    ActionMode mActionMode;
    GalleryGridViewAdapter galleryGridViewAdapter;
    Dialog mediaPickerDialog;
    Queue<NameValuePair> multipleImageQueue;
    Uri takePhotoUri;
    Resources resources;
    ProgressDialog progressDialog;
    private LinearLayout mainLayout;
    private ImageLoader imageLoader;
    private GalleryGridView galleryGridView;
    private GridViewPrefences gridViewPrefences;
    private MainApplication _mainApplication;
    /**
     * Both limit fields come from the extras. When hasPhotoLimit is true, MediaPickerDialog shows
     * a toast and opens nothing; the remaining count is passed to the picker as its "limit".
     */
    private boolean hasPhotoLimit;
    private int remainingUploadPictureCount;
    /**
     * Drives selection mode: the menu's first item carries a select-all checkbox, delete and
     * download act on the adapter's selected items, and leaving the mode hides the checkboxes.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.su_gallery_actions, menu);
            // Relies on the first item of su_gallery_actions having an action view that contains
            // actionbar_checkbox_item.
            final MenuItem mi = menu.getItem(0);
            View selectAllActionView = mi.getActionView();
            CheckBox checkbox = selectAllActionView.findViewById(R.id.actionbar_checkbox_item);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Show stays true so toggling select-all changes only the all-checked flag and
                    // keeps the checkboxes on screen.
                    showGridCheckBoxItems(true, isChecked);
                }
            });

            // The delete action is made visible only for users with edit rights.
            if(editRight){
                MenuItem menuItem = menu.findItem(R.id.delete_selected);
                menuItem.setVisible(true);
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The mode isn't finished here; a completed download batch ends it in
            // showSnackBarDownloadProgress, and a successful delete finishes the whole activity.
            switch (item.getItemId()) {
                case R.id.delete_selected:
                    deleteSelectedItems();
                    return false;

                case R.id.download_selected:
                    downloadSelectedItems();
                    return false;

                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets a later long click start a new mode, because the long-click
            // listener refuses while mActionMode is set.
            mActionMode = null;
            showGridCheckBoxItems(false, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.su_gallery);

        // Root layout used as the Snackbar anchor for download progress.
        mainLayout = findViewById(R.id.activity_gallery);
        activity = this;
        _mainApplication = (MainApplication) getApplication();
        // A gallery recreated while the camera was in front gets back the URI the camera writes to.
        if (savedInstanceState != null) {
            takePhotoUri = savedInstanceState.getParcelable("takePhotoUri");
        }

        // Extras are read only when both the action bar and the extras exist; otherwise editRight
        // and hasPhotoLimit stay false, the remaining count stays 0 and the ids stay null.
        if (actionBar != null && extras != null) {
            String titleText = extras.getString("title");
            actionBar.setTitle(titleText);
            editRight = extras.getBoolean("editRight");
            galleryId = extras.getString("galleryId");
            galleryUrl = extras.getString("galleryUrl");
            hasPhotoLimit = extras.getBoolean("hasPhotoLimit");
            remainingUploadPictureCount = extras.getInt("remainingUploadPictureCount");
            // Splitting on "/yalbum" keeps the part before the first separator, so
            // "base/yalbum/42" gives "base" and GalleryListUrl becomes "base/yalbum/". A URL
            // without the separator is kept whole with "/yalbum/" appended, and the length check
            // skips the update when the URL is only the separator, since split then leaves no
            // parts.
            String []splittedArr = galleryUrl.split("/yalbum");
            if(splittedArr.length>0)
                GalleryDataTransfer.GalleryListUrl = splittedArr[0]+"/yalbum/";

        }

        gridViewPrefences = new GridViewPrefences(this);
        galleryGridView = findViewById(R.id.apostylee_gallery_grid);
        // The long-click listener uses galleryGridViewAdapter, which is assigned a few lines
        // below, before any click can reach it.
        initGridViewEvents(galleryGridView);
        int defaultColumnSize = getResources().getInteger(R.integer.su_gallery_grid_default_column);
        // A column count saved by changeGridColumn wins over the resource default.
        int columnCount = gridViewPrefences.getIntPef(GridViewColumnSizePrefKey, defaultColumnSize);
        galleryGridView.setNumColumns(columnCount);

        ArrayList<GalleryGridItemModel> gridViewItems = getGridViewItems();
        // FillGridView returns the adapter that selection, delete and download all read their
        // state from.
        galleryGridViewAdapter = galleryGridView.FillGridView(gridViewItems, editRight);
        final View noRecordView = findViewById(R.id.no_record);
        final View noRecordAddButton = findViewById(R.id.no_record_add_button);
        final View noRecordMessage = findViewById(R.id.no_record_message);
        int gridViewItemsSize = gridViewItems.size();
        LogHelpers.LogEvent("GalleryActivity", "onCreate", "gridViewItemsSize:"+gridViewItemsSize+" editRight:" +editRight);
        // Three empty-state cases: no items with edit rights shows the add button, no items
        // without rights shows the message, and any items hide the whole no-record view.
        if (gridViewItemsSize == 0 &&  editRight) {
            noRecordView.setVisibility(View.VISIBLE);
            noRecordMessage.setVisibility(View.GONE);
            noRecordAddButton.setVisibility(View.VISIBLE);
            // Routes the button through this activity's onClick, which opens the media picker.
            noRecordAddButton.setOnClickListener(this);
        }
        else if (gridViewItemsSize == 0) {
            noRecordView.setVisibility(View.VISIBLE);
            noRecordMessage.setVisibility(View.VISIBLE);
            noRecordAddButton.setVisibility(View.GONE);
        }
        else
        {
            noRecordView.setVisibility(View.GONE);
            noRecordAddButton.setVisibility(View.GONE);
            noRecordMessage.setVisibility(View.GONE);
        }

        resources = getResources();
        // One dialog is reused for every picker opening; MediaPickerDialog sets its content each
        // time, and UploadImagesFromPath and showProgressDialog dismiss it.
        mediaPickerDialog = new Dialog(this);

        multipleImageQueue = new LinkedList<>();

        imageLoader = ImageLoader.getInstance();
        // Sets up the shared ImageLoader with default settings; downloadSelectedItems hands this
        // loader to DownloadHelpers.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("takePhotoUri", takePhotoUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.su_gallery_grid_menu, menu);

        // The add-photo item is shown only for users with edit rights.
        if(editRight){
            MenuItem menuItem = menu.findItem(R.id.add_album_photo);
            menuItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.add_album_photo:
                addAlbumPhoto();
                return true;

            // The three column menu items map to 1, 2 and 3 columns.
            case R.id.menu11:
                changeGridColumn(1);
                return true;

            case R.id.menu12:
                changeGridColumn(2);
                return true;

            case R.id.menu13:
                changeGridColumn(3);
                return true;

            case R.id.show_select:

                // Starts selection mode from the menu, with checkboxes shown and nothing
                // preselected.
                mActionMode = activity.startActionMode(mActionModeCallback);
                showGridCheckBoxItems(true, false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeGridColumn(int col)
    {
        // The adapter is notified so cells are rebound for the new width, and the count is stored
        // so the next onCreate restores it.
        galleryGridView.setNumColumns(col);
        galleryGridViewAdapter.notifyDataSetChanged();
        gridViewPrefences.writeIntPef(GridViewColumnSizePrefKey, col);
    }

    private ArrayList<GalleryGridItemModel> getGridViewItems() {
        // Without the extra the grid gets an empty list, which leads onCreate to the empty-state
        // view.
        boolean isHaveItems = getIntent().hasExtra(GridViewItemsKey);
        ArrayList<GalleryGridItemModel> gridViewItems;

        if (isHaveItems) {
            gridViewItems = getIntent().getParcelableArrayListExtra(GridViewItemsKey);
        } else {
            gridViewItems = new ArrayList<>();
        }

        return gridViewItems;
    }

    private void addAlbumPhoto() {
        MediaPickerDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //multi upload
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            LogHelpers.LogEvent("GalleryActivity", "onActivityResult", "upload photos");
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");
            List<String> imagePathList= new ArrayList<>();
            for (Image image : images) {
                imagePathList.add(image.path);
            }
            UploadImagesFromPath(imagePathList);
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            LogHelpers.LogEvent("GalleryActivity", "onActivityResult", "camera capture");
            String imagePath = CommonHelpers.getRealPathFromURI(activity, takePhotoUri);
            List<String> imagePathList= new ArrayList<>();
            imagePathList.add(imagePath);
            UploadImagesFromPath(imagePathList);
        }
    }

    public void MediaPickerDialog() {
        // With a photo limit in place only a toast is shown and no picker opens.
        if (hasPhotoLimit) {
            ToastHelpers.ShowToast(activity, getString(R.string.su_gallery_grid_nolimit));
            return;
        }
        LogHelpers.LogEvent("GalleryActivity", "MediaPickerDialog", "begin");
        final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // When the helper returns false the method stops without showing the dialog.
        Boolean permissionResult = PermissionHelpers.CheckPermissions(this, permissions, PERMISSIONS_REQUEST_MediaPickerDialog);
        if (!permissionResult) {
            return;
        }

        // Setting the content again each call gives fresh views, so the two click listeners below
        // are bound to the views now on screen.
        mediaPickerDialog.setContentView(R.layout.gallery_dialog_layout);
        mediaPickerDialog.setTitle("Fotoğraf Yükleyin");
        mediaPickerDialog.findViewById(R.id.open_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                // The camera writes into this MediaStore row. onActivityResult resolves the same
                // URI to a file path, so this field must still hold it when the capture result
                // arrives. onSaveInstanceState keeps it if the activity is recreated meanwhile.
                takePhotoUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                LogHelpers.LogEvent("GalleryActivity", "MediaPickerDialog", "open camera");
            }
        });

        // Snapshots the remaining count when the dialog opens; the picker receives it as "limit".
        final int uploadLimit = remainingUploadPictureCount;
        mediaPickerDialog.findViewById(R.id.open_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), AlbumSelectActivity.class);
                intent.putExtra("limit", uploadLimit);
                startActivityForResult(intent, 2000);
                LogHelpers.LogEvent("GalleryActivity", "MediaPickerDialog", "open gallery (upload)");

            }
        });

        mediaPickerDialog.show();
    }

    /**
     * Dismisses the picker, turns each path into a resized temp file, adds those files to one
     * multipart request under a fresh upload id and starts it in the background; any exception
     * while preparing is logged and shown as a general error toast.
     */
    public void UploadImagesFromPath(List<String> imagePathList){
        try {

            mediaPickerDialog.dismiss();
            // The same id names the upload request and tags its temp files, so onCompleted can
            // delete them by uploadInfo.getUploadId().
            final String uploadID =  UUID.randomUUID().toString();
            ToastHelpers.ShowToast(activity,getString(R.string.progress_message_prepareuploadphotos));
            // The session cookies are added as a header because the upload service sends the
            // request itself.
            String cookieString = CookieHelpers.GetOkulAileCookieString(_mainApplication);
            Bundle uploadStatusBundle = new Bundle();
            uploadStatusBundle.putString("gallery_url", this.galleryUrl);

            UploadNotificationConfig uploadNotificationConfig = BackgroundUploadHelpers.BuildNotificationConfig(this, MainActivity.class, 10, null);

            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(this, uploadID, _mainApplication.getBaseOkulAileUrl()+ "/yalbumpicturemobile/new?albumId=" + galleryId + "&version=2");
            multipartUploadRequest.setNotificationConfig(uploadNotificationConfig)
                    .addHeader("Accept", "application/json")
                    .addHeader("Cookie", cookieString);

            // Only files that were written advance the counter, so part names stay consecutive:
            // with three paths where the second fails to decode, the parts are mFile_0 and
            // mFile_1.
            int uploadFileCounter = 0;
            for (String imagePath:imagePathList ) {
                int orientation;
                File file= new File(imagePath);
                orientation = ImageHelpers.getCameraPhotoOrientation(file);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, so a 4000 by 3000
                // photo is decoded at 2000 by 1500 before rotation.
                options.inSampleSize = 2;
                // The EXIF orientation read from the file is applied so the uploaded image is
                // upright.
                Bitmap rotateData = ImageHelpers.rotateBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options), orientation);
                // An image that can't be decoded or rotated is logged and left out of the upload.
                if(rotateData == null)
                {
                    LogHelpers.LogEvent("GalleryActivity", "UploadImagesFromPath", "rotateBitmap is null");
                }
                else {
                    Bitmap resizeBitmap = ImageHelpers.getResizedBitmap(rotateData, 1920, 1080);
                    if(resizeBitmap == null)
                    {
                        LogHelpers.LogEvent("GalleryActivity", "UploadImagesFromPath", "resizeBitmap is null");
                    }
                    else {
                        // A null name means the temp file wasn't written, and that image is
                        // skipped.
                        String tempFileName = TempFileHelpers.WriteBitmapTempFile(this, resizeBitmap, uploadID);
                        if (tempFileName != null) {
                            multipartUploadRequest.addFileToUpload(tempFileName, "mFile_"+uploadFileCounter);
                            uploadFileCounter++;
                        }
                    }


                }

            }

            // Progress and cancellation are ignored and errors are only logged; completion reopens
            // the gallery.
            multipartUploadRequest.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {

                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    Log.e("okulAile", exception.getMessage(), exception);
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    Log.d("okulAile", "activity upload onComplete");
                    Log.d("okulAile", serverResponse.getBodyAsString());
                    int httpCode = serverResponse.getHttpCode();
                    // Temp files are deleted only on HTTP 200; for any other status they stay, yet
                    // the gallery is still reopened.
                    if(httpCode ==200) {
                        TempFileHelpers.DeleteTempFileWithPrefix(_mainApplication, uploadInfo.getUploadId());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("gallery_url", galleryUrl);
                    // Reopening ImageGallery with the gallery URL and finishing this activity
                    // makes the next grid come from the gallery screen rather than from this
                    // intent's items.
                    ActivityHelpers.OpenActivity(activity, ImageGallery.class, bundle );
                    activity.finish();
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                }
            });

            multipartUploadRequest.startUpload();
            ToastHelpers.ShowToast(activity, getString(R.string.progress_message_uploadphotos_background));

        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            ToastHelpers.ShowToast(activity, getString(R.string.error_general_message));
        }
    }

    /**
     * Shows a non-cancelable spinner after closing the picker dialog; delete uses it while its
     * request runs.
     */
    void showProgressDialog(String message) {
        mediaPickerDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissal is skipped while the activity is finishing; onDestroy cancels a spinner
            // that is still showing.
            if (!isFinishing())
                progressDialog.dismiss();
        }
    }

    /**
     * A long click on any cell starts selection mode, but only when no mode is active.
     */
    private void initGridViewEvents(GalleryGridView galleryGridView) {
        galleryGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActionMode != null) {
                    return false;
                }
                mActionMode = activity.startActionMode(mActionModeCallback);
                // Marks the pressed cell as selected; the checkbox state itself is driven by the
                // adapter flags.
                view.setSelected(true);

                showGridCheckBoxItems(true, false);
                return true;
            }
        });
    }

    /**
     * ShowChecked toggles the checkboxes on every cell and SelectChecked marks all of them
     * checked; notifyDataSetChanged rebinds the cells so both flags take effect.
     */
    private void showGridCheckBoxItems(boolean show, boolean selected) {
        galleryGridViewAdapter.SelectChecked = selected;
        galleryGridViewAdapter.ShowChecked = show;
        galleryGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false with a toast when nothing is selected, and true once the confirmation dialog
     * is shown, before any deletion happens.
     */
    private boolean deleteSelectedItems() {
        final HashSet<GalleryGridItemModel> selectedItems = galleryGridViewAdapter.GetSelectedItems();
        int selectedCount = selectedItems.size();

        if(selectedCount==0) {
            ToastHelpers.ShowToast(activity, "En az bir fotoğraf seçmelisiniz.");
            return false;
        }

        new AlertDialog.Builder(this)
                .setTitle("Uyarı")
                .setMessage("Seçilen fotoğrafları (" + selectedCount + ") silmek istediğinize emin misiniz?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletion starts only from the positive button; the negative button just
                        // closes the dialog.
                        deleteSelectedItemsInternal(selectedItems);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

        return true;
    }

    private void deleteSelectedItemsInternal(HashSet<GalleryGridItemModel> selectedItems) {
        // Collecting into a set drops duplicate ids.
        HashSet<String> ids = new HashSet<String>();
        for (GalleryGridItemModel ggim : selectedItems) {
            ids.add(ggim.Id);
        }

        // Ids are joined with commas, so ids 5 and 9 give "5,9" in set iteration order and the
        // path "/yalbumpicturemobile/<galleryId>/?imageIds=5,9".
        String idList = StringHelpers.concatStringsWSep(ids, ",");

        String requestUrl = "/yalbumpicturemobile/" + galleryId + "/?imageIds=" + idList;
        showProgressDialog("Fotoğraflar Siliniyor..");
        // The message is resolved here so the failure callback doesn't need the resources.
        final String errorMessage = getString(R.string.error_general_message);
        // On success the gallery screen is reopened and this activity finishes; on failure a toast
        // is shown, the spinner is hidden and selection mode stays open.
        OkulAileRequestTask requestTask = new OkulAileRequestTask(getApplication(), requestUrl, "DELETE", null, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Bundle bundle = new Bundle();
                bundle.putString("gallery_url", galleryUrl);
                ActivityHelpers.OpenActivity(activity, ImageGallery.class, bundle);
                activity.finish();
            }

            @Override
            public void onFailure(String exp) {
                ToastHelpers.ShowToast(activity, errorMessage);
                hideProgressDialog();
            }
        });
        requestTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A spinner still showing is cancelled as the activity is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the empty-state add button is routed here.
        if(v.getId() == R.id.no_record_add_button){
            MediaPickerDialog();
        }
    }

    /**
     * Shared across every download callback of one batch, and reset by
     * showSnackBarDownloadProgress when the batch reaches its total.
     */
    int downloadCounter = 0;
    boolean downloadFailed = false;

    private void downloadSelectedItems()
    {
        final HashSet<GalleryGridItemModel> selectedItems = galleryGridViewAdapter.GetSelectedItems();
        final int selectedItemSize = selectedItems.size();
        if (selectedItemSize == 0) {
            ToastHelpers.ShowToast(activity, "En az bir fotoğraf seçmelisiniz.");
            return;
        }
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When the helper returns false the method stops; onRequestPermissionsResult reruns it on
        // a grant, and the selection is still in the adapter then.
        Boolean permissionResult = PermissionHelpers.CheckPermissions(activity, permissions, REQUEST_PERMISSION_DOWNLOAD);
        if (!permissionResult) {
            return;
        }

        // The folder name uses only the date, so all downloads made on the same day share one
        // folder.
        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        final String galleryDirName = "OkulAile-"+ currentDateTimeString;

        // Shows the current count before any callback arrives.
        showSnackBarDownloadProgress(selectedItemSize, downloadCounter,false);
        for (GalleryGridItemModel ggim : selectedItems)
        {
            final String imageUrl = ggim.ImageUrl;
            // Each image is fetched independently through the shared loader, so callbacks may
            // arrive in any order. With three selected and one error, the counter goes 1, 2, 3 and
            // the last snackbar shows the general error message.
            DownloadHelpers.DownloadImageWithUrl(this, imageLoader, galleryDirName, imageUrl, new ImageDownloadHanler() {
                @Override
                public void onStart() {
                    Log.d("okulAile", "download start");
                }
                @Override
                public void onFinish() {
                    Log.d("okulAile", "download finish");
                    // downloadCounter is shared by the whole batch and counts finished and failed
                    // images, so it reaches the selected total and is reset for the next batch.
                    downloadCounter++;
                    showSnackBarDownloadProgress(selectedItemSize, downloadCounter, false);
                }

                @Override
                public void onError() {
                    Log.d("okulAile", "download error");
                    downloadCounter++;
                    downloadFailed = true;
                    showSnackBarDownloadProgress(selectedItemSize, downloadCounter, true);
                }
            });
        }
    }

    /**
     * Formats a progress message from the total and the number done, and at the end of a batch
     * swaps in a final message and clears the batch state.
     */
    private void showSnackBarDownloadProgress(int selectedItemSize, int completedCount, Boolean error)
    {
        // The string resource receives the selected total first and the completed count second.
        String message = getString(R.string.su_gallery_download_selected_progressmessage, selectedItemSize, completedCount);
        // When every selected image has finished or failed, selection mode is closed, the
        // checkboxes are hidden, and the counter is reset to 0 so the next batch starts fresh. A
        // batch with a failed image ends with the general error message.
        if(selectedItemSize == completedCount)
        {
            if(mActionMode!=null) {
                mActionMode.finish();
            }
            showGridCheckBoxItems(false, false);
            message = getString(downloadFailed ? R.string.error_general_message : R.string.su_gallery_download_selected_completed);
            downloadCounter = 0;
            downloadFailed = false;
        }

        Log.d("okulAile", message);

        // Each call shows a new long Snackbar on the main layout with its text centered
        // horizontally.
        Snackbar snackbar = Snackbar.make(mainLayout, message, Snackbar.LENGTH_LONG);
        View sBarView = snackbar.getView();
        TextView textView = sBarView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the download request code is handled: a grant reruns the download, and anything
        // else shows a permission error toast.
        if(requestCode == REQUEST_PERMISSION_DOWNLOAD)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadSelectedItems();
            }
            else {
                ToastHelpers.ShowToast(activity, getString(R.string.su_gallery_permission_error));
            }
        }
    }
}
