package com.elnedor.okulaile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Broadcasts.NetworkBroadcastReceiver;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.ActionBarHelpers;
import com.elnedor.okulaile.Helpers.ActivityHelpers;
import com.elnedor.okulaile.Helpers.ImageHelpers;
import com.elnedor.okulaile.Helpers.NetworkHelpers;
import com.elnedor.okulaile.Helpers.OkulAileDownloadListener;
import com.elnedor.okulaile.Helpers.PermissionHelpers;
import com.elnedor.okulaile.Helpers.SuWebViewBuilder;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.Helpers.UpdateControlHelpers;
import com.elnedor.okulaile.Models.ActivityLifeStatus;
import com.elnedor.okulaile.Models.GalleryDataTransfer;
import com.elnedor.okulaile.Models.UploadProgressBarStatuses;
import com.elnedor.okulaile.Services.OkulAileGcmRegistrationService;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MainActivity extends AppCompatActivity implements OnRefreshListener, UploadStatusDelegate {

    //Define
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set to the newest instance in onCreate and returned by getInstance; stays null until the
     * first onCreate.
     */
    private static MainActivity mainActivity;
    /**
     * Used as the permission request code for the picker, so onRequestPermissionsResult can reopen
     * the picker when the permission is granted.
     */
    private static final int PERMISSIONS_REQUEST_MediaPickerDialog = 10;
    /**
     * Passed to the download listener so its permission result reaches the matching branch of
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_DownloadManager = 20;
    /**
     * The camera intent is started with this code, and the onActivityResult branch for it uploads
     * the file at takePhotoUri.
     */
    static final int REQUEST_IMAGE_CAPTURE = 111;
    public static final int REQUEST_NEW_ALBUM_CREATE = 222;
    //Vars
    //Model
    private MainApplication mainApplication;
    //Other
    SuWebViewBuilder suWebViewBuilder;
    /**
     * Assigned in onCreateOptionsMenu; the bridge methods dereference it, so they depend on the
     * options menu having been created.
     */
    Menu _menu;
    ActionBar _actionBar;
    WebView _suWebView;
    Dialog mediaPickerDialog;
    /**
     * Output file URI chosen when the camera is opened; onActivityResult reads it back because the
     * capture result intent is not used for the path.
     */
    Uri takePhotoUri;
    /**
     * Maps a menu item id to extra data supplied by the page; the action_back handler reads the
     * entry and then removes it, so each stored value is used once.
     */
    Map<Integer, String> appSettings = new HashMap<>();
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private Activity activity;
    private TextView mInformationTextView;
    private ProgressBar mRegistrationProgressBar;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Overwritten from resources in onCreate; it is passed to the web view builder and, when
     * false, makes setActionBarTitle a no-op.
     */
    boolean sys_base_app = true;
    private NumberProgressBar numberProgressBar;
    private LinearLayout progressBarContainer;
    private TextView progressTitleTxt;

    /**
     * Static, so the count survives across instances; onCreateOptionsMenu draws it into the badge.
     */
    static int mNotifCount;
    ProgressDialog progressDialog;


    /**
     * Exposed to page scripts as "suJsinterface"; its methods run on a WebView background thread,
     * so each posts its UI work with runOnUiThread.
     */
    public class SuJsinterface {

        @JavascriptInterface
        public void actionBarMenuItemSetVisible(final String itemid, final boolean isOpen, final String extraData) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    MenuItem actionItem = null;

                    // Only "back", "select" and "newmessage" map to items; any other id leaves
                    // actionItem null and the call does nothing.
                    if (itemid.equals("back")) {
                        actionItem = _menu.findItem(R.id.action_back);
                    } else if (itemid.equals("select")) {
                        actionItem = _menu.findItem(R.id.action_select);

                    } else if (itemid.equals("newmessage")) {
                        actionItem = _menu.findItem(R.id.action_newmessages);

                    }

                    if (actionItem != null) {

                        actionItem.setVisible(isOpen);
                        // An empty extraData leaves any earlier value for the item in appSettings
                        // untouched instead of clearing it.
                        if (!TextUtils.isEmpty(extraData)) {
                            appSettings.put(actionItem.getItemId(), extraData);
                        }

                    }

                }
            });

        }


        @JavascriptInterface
        public void setActionBarTitle(final String title) {
            // When sys_base_app is false the title set in onCreate is kept.
            if (!sys_base_app)return;

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    setTitle(title);

                }
            });
        }


        @JavascriptInterface
        public void addMenuItem(final String title, final String href, final int itemId, final int order) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Each call makes the submenu visible and adds a new item in group 9999, and
                    // no check for a repeated itemId is made; a click loads href and returns
                    // false, so the click is not consumed and normal menu handling for the id runs
                    // as well.
                    MenuItem subMenuItem = _menu.findItem(R.id.action_submenu);

                    subMenuItem.setVisible(true);
                    SubMenu subMenu = subMenuItem.getSubMenu();
                    MenuItem item = subMenu.add(9999, itemId, order, title);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            suWebViewBuilder.LoadUrl(href);
                            return false;
                        }
                    });
                }
            });

        }

        @JavascriptInterface
        public void removeAllMenuItem() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    // Undoing the added items is left to the builder's subMenuDecorate.
                    suWebViewBuilder.subMenuDecorate();

                }
            });
        }


        @JavascriptInterface
        public void setDisplayHomeAsUpEnabled(final String setEnabled) {

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Only the exact string "true" enables the up arrow; any other value disables
                    // it, and a null value throws when equals is called.
                    if (setEnabled.equals("true")) {
                        _actionBar.setDisplayHomeAsUpEnabled(true);
                    } else {
                        _actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                }
            });

        }

        @JavascriptInterface
        public void setPullRefrehEnabled(final String setEnabled) {

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    PullToRefreshLayout mPullToRefreshLayout = suWebViewBuilder.mPullToRefreshLayout;

                    // Same string rule as the up-arrow toggle: only "true" enables
                    // pull-to-refresh.
                    if (setEnabled.equals("true")) {
                        mPullToRefreshLayout.setEnabled(true);
                    } else {
                        mPullToRefreshLayout.setEnabled(false);
                    }
                    Log.d("okulAile", setEnabled);

                }
            });

        }

        @JavascriptInterface
        public void callMethod(final String methodName) {

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Only "mediaPickerDialog" is recognised; other method names are ignored.
                    if (methodName.equals("mediaPickerDialog")) {
                        MediaPickerDialog();
                    }

                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both references are set before anything else so getInstance and helper calls can see
        // this instance.
        activity = this;
        mainActivity = this;
        this.setTitle(getString(R.string.app_title));
        mainApplication = (MainApplication) this.getApplication();
        sys_base_app = this.getResources().getBoolean(R.bool.sys_base_app);

        setContentView(R.layout.activity_main);

        // These lookups must follow setContentView, otherwise findViewById returns null.
        progressTitleTxt = (TextView) findViewById(R.id.pogress_title);
        numberProgressBar = (NumberProgressBar) findViewById(R.id.progress_numberbar);
        progressBarContainer = (LinearLayout) findViewById(R.id.progress_bar_container);

        //actionType
        String redirectPath = "";
        // The extras path is kept only when actionType equals "redirectPath", otherwise it is
        // reset to empty; in that case redirectPath must be non-null because contains is called on
        // it. For example "/yvideo/7/edit" turns off auto reload and hides the upload progress
        // bar.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String action_type = extras.getString("actionType");
            redirectPath = extras.getString("redirectPath");
            if (!TextUtils.isEmpty(action_type) && action_type.equals("redirectPath")) {
                Log.d("okulAile", "notification Clicked");
                MainApplication.WebViewAutoReload = false;
                if (redirectPath.contains("/yvideo") && redirectPath.contains("/edit")) {
                    HideProgressBarContainer();
                }
            } else {
                redirectPath = "";
            }
        }

        Intent intent = getIntent();
        // A view intent overrides the extras path by its "type" query parameter: "100" and "200"
        // map to fixed paths, and any other value leaves the path as it was; getData must be
        // non-null here.
        if (intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            String type = data.getQueryParameter("type");
            if ("100".equals(type))
                redirectPath = "/okulaile";
            else if ("200".equals(type))
                redirectPath = "/duvar/?redirectPay=true";
        }

        //SuWebViewBuilder
        suWebViewBuilder = new SuWebViewBuilder(this, redirectPath, sys_base_app);


        //NetworkBroadcastReceiver
        networkBroadcastReceiver = new NetworkBroadcastReceiver() {
            @Override
            protected void onAction(int code) {

                switch (code) {
                    case 0:
                        actionBarChangeMode(0);
                        suWebViewBuilder.LoadStartPage();
                        break;
                    case 10:
                        actionBarChangeMode(10);
                        suWebViewBuilder.LoadOfflinePage();
                        break;
                    case 20:
                        actionBarChangeMode(20);
                        suWebViewBuilder.LoadStartPage();
                        break;
                }

            }
        };

        // The receiver is only registered in onResume, so a missing network at startup is handled
        // here directly.
        if(!NetworkHelpers.CheckNetwork(this, false)){
            suWebViewBuilder.LoadOfflinePage();
        }


        // GCM registration starts only when Play Services report success; checkPlayServices may
        // already have called finish.
        if (checkPlayServices()) {

            // Start IntentService to register this application with GCM.
            Intent intentService = new Intent(this, OkulAileGcmRegistrationService.class);
            startService(intentService);
        }

        // Created here so the upload path and the chunking method share one queue.
        multipleImageQueue = new LinkedList<NameValuePair>();

        //_actionBar
        _actionBar = this.getSupportActionBar();

        // On a tablet the up arrow stays off; on a phone tapping it runs showMainMenu(true)
        // through onOptionsItemSelected.
        if (!mainApplication.IsTablet()) {
            _actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //ProgressDialog
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so only hideProgressDialog closes it; upload completion and onPause call
        // it.
        progressDialog.setCancelable(false);

        //MainSuWebView
        _suWebView = suWebViewBuilder.GetWebView();
        _suWebView.setDownloadListener(new OkulAileDownloadListener(mainApplication, activity, PERMISSIONS_REQUEST_DownloadManager));

        SuJsinterface suJsinterface = new SuJsinterface();
        // The name given here is what page scripts use to reach SuJsinterface.
        _suWebView.addJavascriptInterface(suJsinterface, "suJsinterface");

        //PullToRefresh
        ActionBarPullToRefresh.from(this)
                .allChildrenArePullable()
                .listener(this)
                .options(Options.create().scrollDistance(.5f).build())
                .setup(suWebViewBuilder.mPullToRefreshLayout);

        mainApplication.setCurrentActivity(this);
        GetMemberNotificationCount();
        mainApplication.SetActivityLifeStatus(getClass(), ActivityLifeStatus.onCreate);
        mediaPickerDialog = new Dialog(this);

        Log.d("okulAile", "onCreate begin");
        // Cleared again at the end of create so the onResume that follows does not treat this
        // start as a return from background.
        MainApplication.WebViewAutoReload = false;

        UpdateControlHelpers.CheckUpdate(this);

        // Only on API 23 exactly, long presses on the web view are consumed by returning true, so
        // the default long-press handling does not run.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            _suWebView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

    }

    @Override
    public void onBackPressed() {

        // When the builder is null, the offline page is shown or the URL is empty, nothing happens
        // and the activity stays. A URL ending in "/duvar" leaves the activity; other pages step
        // back in history first and leave only when there is none.
        if (suWebViewBuilder != null && !suWebViewBuilder.IsOfflinePageActive() && !TextUtils.isEmpty(suWebViewBuilder.GetCurrentUrl())) {
            if (suWebViewBuilder.GetCurrentUrl().endsWith("/duvar")) {
                super.onBackPressed();
            } else {
                if (_suWebView.canGoBack()) {
                    suWebViewBuilder.GoBack();
                } else {
                    super.onBackPressed();
                }
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and paired with the unregister call in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        mainApplication.SetActivityLifeStatus(getClass(), ActivityLifeStatus.onResume);
        // Paired with the unregister in onPause, so the connectivity receiver is registered once
        // per resume.
        registerRecievers();
        // The flag is true only after onPause; a page whose URL ends in "duvar" is reloaded as
        // "/duvar", other pages are left as they are, and the flag is cleared either way.
        if (MainApplication.WebViewAutoReload) {
            Log.d("okulAile", "onResume reloaded webview");

            String url = _suWebView.getUrl();
            L.d("okulAile", url);
            if (suWebViewBuilder != null && !TextUtils.isEmpty(url)) {
                if (url.endsWith("duvar")) {
                    suWebViewBuilder.LoadUrl("/duvar");
                    hideProgressDialog();
                }
            }
            MainApplication.WebViewAutoReload = false;
        }

        // Leaves the offline page for "/duvar" once the network is back, and shows the offline
        // page if it is gone; when online and not offline nothing changes.
        if (suWebViewBuilder.IsOfflinePageActive() && NetworkHelpers.CheckNetwork(this, false)) {
            suWebViewBuilder.LoadUrl("/duvar");
            actionBarChangeMode(0);
        } else if (!NetworkHelpers.CheckNetwork(this, false)) {
            suWebViewBuilder.LoadOfflinePage();
            actionBarChangeMode(10);
        }

        Log.d("okulAile", "onResume begin");

    }

    /**
     * Mode 0 tints the system bars and shows the action bar, 10 removes the tint and hides it, 20
     * removes the tint but shows it; other values do nothing.
     */
    private void actionBarChangeMode(int selectedOption) {

        switch (selectedOption) {
            case 0:
                ActionBarHelpers.tintSystemBars((AppCompatActivity) activity, true);
                _actionBar.show();
                break;
            case 10:
                ActionBarHelpers.tintSystemBars((AppCompatActivity) activity, false);
                _actionBar.hide();
                break;
            case 20:
                ActionBarHelpers.tintSystemBars((AppCompatActivity) activity, false);
                _actionBar.show();
                break;
        }

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        mainApplication.SetActivityLifeStatus(getClass(), ActivityLifeStatus.onPause);
        // Set on every pause so the next onResume reloads the wall page; result and permission
        // handlers clear it when the pause came from a dialog or picker.
        MainApplication.WebViewAutoReload = true;

        Log.d("okulAile", "onPause begin");

        // Undoes the registration done in onResume through registerRecievers.
        if (networkBroadcastReceiver != null) {
            unregisterReceiver(networkBroadcastReceiver);
        }
        // Dismissing here avoids a spinner left over from an upload when the activity comes back.
        hideProgressDialog();
        super.onPause();


    }

    @Override
    protected void onDestroy() {

        mainApplication.SetActivityLifeStatus(getClass(), ActivityLifeStatus.onDestroy);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        mainApplication.SetActivityLifeStatus(getClass(), ActivityLifeStatus.onStop);
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is shared with the builder as well, so both the bridge and the builder work on
        // the same instance.
        _menu = menu;
        suWebViewBuilder.menu = menu;


        MenuItem notificationCountMenuIem = menu.findItem(R.id.notification_count);
        // The count is drawn in a custom action view; setNotifCount invalidates the menu, which
        // rebuilds it through this method. A count of 0 hides the badge text, while 3 shows "3".
        MenuItemCompat.setActionView(notificationCountMenuIem, R.layout.notification_count_layout);

        RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(notificationCountMenuIem);
        TextView tv = (TextView) notifCount.findViewById(R.id.hotlist_hot);
        tv.setText(String.valueOf(mNotifCount));

        if (mNotifCount == 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }

        // Clicks on a custom action view do not reach onOptionsItemSelected, so the bell gets its
        // own listener.
        notifCount.findViewById(R.id.hotlist_bell).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        suWebViewBuilder.LoadUrl("/notification");
                    }
                });


        return true;
    }

    /**
     * Stores the count in the static field and invalidates the menu so onCreateOptionsMenu redraws
     * the badge.
     */
    public void setNotifCount(int count) {

        mNotifCount = count;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            suWebViewBuilder.ExecuteJavaScript("showMainMenu(true)");

        } else if (id == R.id.action_updateinfo) {
            suWebViewBuilder.LoadUrl("/ymembersettings/me/edit");
        } else if (id == R.id.action_logoff) {
            LogOffDevice();
        } else if (id == R.id.action_wall) {

            suWebViewBuilder.LoadUrl("/duvar");


        } else if (id == R.id.action_newmessages) {
            suWebViewBuilder.ExecuteJavaScript("newMessage()");

        } else if (id == R.id.action_back) {

            // With no stored value the back item runs hideMainSubMenu(). A stored value picks one
            // of three script functions; an unrecognised value runs nothing but is still removed.
            String backJsOption = appSettings.get(id);
            if (backJsOption == null) {
                suWebViewBuilder.ExecuteJavaScript("hideMainSubMenu()");
            } else {

                if (backJsOption.equals("messageBackToRoom")) {
                    suWebViewBuilder.ExecuteJavaScript("messageBackToRoom()");

                } else if (backJsOption.equals("hideModalBox")) {
                    suWebViewBuilder.ExecuteJavaScript("hideModalBox()");

                } else if (backJsOption.equals("newMessageBack")) {
                    suWebViewBuilder.ExecuteJavaScript("newMessageBack()");

                }

                appSettings.remove(id);
            }
        } else if (id == R.id.action_messages) {

            suWebViewBuilder.LoadUrl("/messaging");

        } else if (id == R.id.action_select) {

            suWebViewBuilder.ExecuteJavaScript("hideModalBox()");

        } else if (id == R.id.action_info) {

            ActivityHelpers.OpenActivity(this, AboutActivity.class);

        } else if (id == R.id.notification_count) {

            suWebViewBuilder.LoadUrl("/notification");

        } else if (id == R.id.action_feedback) {

            // The device string goes between single quotes in the script call, for example
            // "sdkVersion=23;device=…;model=…", with fields separated by semicolons.
            String deviceTypeOnFeedBack = mainApplication.IsTablet() ? "android-tablet" : "android-phone";
            String deviceInfoOnFeedBack = "sdkVersion=" + Build.VERSION.SDK_INT + ";device=" + Build.DEVICE + ";model=" + Build.MODEL + ";product=" + Build.PRODUCT + ";manufacturer=" + Build.MANUFACTURER;
            suWebViewBuilder.ExecuteJavaScript("openSuportForm('" + deviceTypeOnFeedBack + "','" + deviceInfoOnFeedBack + "')");

        } else if (id == R.id.action_settings) {
            ActivityHelpers.OpenActivity(this, SettingsActivity.class);
        } else if (id == R.id.action_speedtest) {
            ActivityHelpers.OpenActivity(this, SpeedTestActivity.class);
        }

        // Every branch falls through to the superclass so it can apply its default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {

        suWebViewBuilder.Reload();

    }

    /**
     * File chooser results are built from ClipData when several files were picked, otherwise from
     * the single data URI, falling back to the builder's captured image URI when there is none. A
     * cancel passes null to both callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // File chooser result of the web view
        if (requestCode == SuWebViewBuilder.FILECHOOSER_RESULTCODE) {

            MainApplication.WebViewAutoReload = false;

            // Starts as an empty array, so if parsing throws the toast is shown and the array
            // keeps whatever value it had at that point.
            Uri[] results = new Uri[0];


            if (resultCode == Activity.RESULT_OK) {
                try {

                    ClipData clipData = data == null ? null : data.getClipData();


                    if (clipData == null) { //If there are not multiple files selected
                        Uri uriData = (data == null) ? null : data.getData();
                        results = new Uri[]{uriData == null ? suWebViewBuilder.mCapturedImageURI : uriData};

                    } else { //In case of multiple image and video file selection
                        int itemCount = clipData.getItemCount();
                        Uri item;
                        results = new Uri[itemCount];
                        for (int index = 0; index < itemCount; index++) {
                            item = clipData.getItemAt(index).getUri();
                            results[index] = item;
                        }
                    }
                }
                catch (Exception ex){
                    ToastHelpers.ShowToast(activity, this.getString(R.string.error_general_message));

                }


            } else { //In case of no files were uploaded
                results = null;
            }
            if (results == null) {

                if (suWebViewBuilder.mUploadMessagge != null)
                    suWebViewBuilder.mUploadMessagge.onReceiveValue(null);

                if (suWebViewBuilder.mUploadMessagges != null)
                    suWebViewBuilder.mUploadMessagges.onReceiveValue(null);

                return;
            } else {
                if (suWebViewBuilder.mUploadMessagges != null)
                    suWebViewBuilder.mUploadMessagges.onReceiveValue(results);

                if (suWebViewBuilder.mUploadMessagge != null)
                    suWebViewBuilder.mUploadMessagge.onReceiveValue(results[0]);

                suWebViewBuilder.mUploadMessagge = null;
                return;
            }

        }

        if (requestCode == PERMISSIONS_REQUEST_MediaPickerDialog) {

        } else if (requestCode == 2000
                && resultCode == Activity.RESULT_OK && data != null) {
            MainApplication.WebViewAutoReload = false;

            showProgressDialog(getString(R.string.progress_message_uploadphotos));
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");
            List<String> selectedPictureUri = new ArrayList<>();
            for (Image image : images) {
                selectedPictureUri.add(image.path);
            }

            UploadImagesFromPath(selectedPictureUri);
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera result intent is not read; the file saved at takePhotoUri is uploaded
            // instead.
            MainApplication.WebViewAutoReload = false;

            showProgressDialog(getString(R.string.progress_message_uploadphotos));

            if (takePhotoUri != null) {
                String uriToDecode = takePhotoUri.getPath();

                List<String> images = new ArrayList<>();
                images.add(uriToDecode);
                UploadImagesFromPath(images);
            }

        } else if (requestCode == REQUEST_NEW_ALBUM_CREATE && !TextUtils.isEmpty(GalleryDataTransfer.GalleryListUrl)) {
            suWebViewBuilder.LoadUrlWithOutBaseUrl(GalleryDataTransfer.GalleryListUrl);
            GalleryDataTransfer.GalleryListUrl = null;
        }


    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog, any other
     * error finishes the activity, and both return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Skipped when not authenticated. Reads Data.glcount, so {"Data":{"glcount":4}} sets the badge
     * to 4; JSON errors and request failures leave the count unchanged.
     */
    private void GetMemberNotificationCount() {

        if (!mainApplication.IsAuthenticated()) {
            return;
        }

        OkulAileRequestTask okTask = new OkulAileRequestTask(getApplication(), "/notificationcount", "GET", null, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {

                if (result == null) {
                    return;
                }

                JSONObject data = null;
                int notificationCount = 0;
                try {
                    data = result.getJSONObject("Data");
                    notificationCount = data.getInt("glcount");
                    setNotifCount(notificationCount);
                } catch (JSONException e) {
                }


            }

            @Override
            public void onFailure(String message) {
            }
        });
        okTask.execute();

    }

    /**
     * Local auth state is cleared and the logon screen opened right after the DELETE request is
     * started, without waiting for its answer; cookies are removed only on a successful response.
     */
    private void LogOffDevice() {

        final String deviceRegistrationId = mainApplication.GetStringData("deviceRegistrationId");
        String endPoint = "/RegisterMobileDevice/0?DeviceRegistrationId=" + deviceRegistrationId;

        OkulAileRequestTask okTask = new OkulAileRequestTask(getApplication(), endPoint, "DELETE", null, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                suWebViewBuilder.RemoveCookieSync();

            }

            @Override
            public void onFailure(String message) {
            }
        });
        okTask.execute();


        mainApplication.SaveBooleanData("IsAuthenticated", false);
        mainApplication.SaveStringData("oaCookieData", null);

        ActivityHelpers.OpenLogonActivity(this);

        try {
            // Any exception from the badge library is swallowed so logging off always goes ahead.
            ShortcutBadger.removeCount(this);
        }catch (Exception ex){}


    }


    /**
     * Returns early when CheckPermissions reports missing permissions; onRequestPermissionsResult
     * calls this method again once the first requested permission is granted.
     */
    public void MediaPickerDialog() {

        String[] requestPermissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA
        };

        if (!PermissionHelpers.CheckPermissions(this, requestPermissions, PERMISSIONS_REQUEST_MediaPickerDialog)) {
            return;
        }

        mediaPickerDialog.setContentView(R.layout.gallery_dialog_layout);
        mediaPickerDialog.setTitle("Fotoğraf Yükleyin");

        //camera
        View openCamera = mediaPickerDialog.findViewById(R.id.open_camera);
        openCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // A timestamped name in the external storage root avoids overwriting earlier
                // captures; the URI is kept in the field for onActivityResult.
                takePhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "okulaile_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

            }
        });


        View openGallery = mediaPickerDialog.findViewById(R.id.open_gallery);
        openGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent albumSelectActivityIntent = new Intent(getApplication(), AlbumSelectActivity.class);
                // At most 30 images can be chosen; code 2000 is matched in onActivityResult.
                albumSelectActivityIntent.putExtra("limit", 30);
                startActivityForResult(albumSelectActivityIntent, 2000);

            }
        });
        mediaPickerDialog.show();

    }


    /**
     * Shared between UploadImagesFromPath, which fills it, and the chunking method, which drains
     * it.
     */
    Queue<NameValuePair> multipleImageQueue;
    /**
     * Batch size: each upload request carries up to 5 images plus the albumId pair.
     */
    int chunkItemSize = 5;
    /**
     * Running total of images answered across batches; compared with totalSelectedImageCount and
     * reset to 0 when they match.
     */
    int uploadedImageCount = 0;
    int totalSelectedImageCount = 0;

    /**
     * The album id is the last path segment of the current page, so "/yalbum/42" and "/yalbum/42/"
     * both yield "42" because split drops trailing empty strings.
     */
    public void UploadImagesFromPath(List<String> uriArray) {
        int selectedImageCount = 0;
        String albumId;

        String currentUrl = suWebViewBuilder.GetCurrentUrl();
        try {

            // The album id is the last segment of the current page path
            URI myUri = new URI(currentUrl);
            String urlPath = myUri.getPath();
            String[] paths = urlPath.split("/");
            albumId = paths[paths.length - 1];

        } catch (URISyntaxException e) {

            ToastHelpers.ShowToast(activity, this.getString(R.string.error_general_message));
            return;
        }


        for (String uri : uriArray) {
            String base64Image;
            File imageFile = new File(uri);

            int imageOrientation = ImageHelpers.getCameraPhotoOrientation(imageFile);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves both dimensions while decoding, so a 4000x3000 photo
            // decodes to 2000x1500, cutting memory before rotation and resizing.
            options.inSampleSize = 2;
            Bitmap originBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            Bitmap rotatedBitmap = ImageHelpers.rotateBitmap(originBitmap, imageOrientation);
            // Images whose rotation or resizing returns null are skipped without advancing the
            // counter, so keys stay consecutive as mfile_0, mfile_1 and so on.
            if (rotatedBitmap == null) {
                continue;
            }
            Bitmap resized = ImageHelpers.getResizedBitmap(rotatedBitmap, 1920, 1080);
            if (resized == null) {
                continue;
            }

            base64Image = ImageHelpers.bitmapToBase64String(resized);

            String keyName = "mfile_" + selectedImageCount;

            multipleImageQueue.add(new BasicNameValuePair(keyName, base64Image));
            resized.recycle();
            originBitmap.recycle();
            selectedImageCount++;
        }

        // Only images that were actually queued are counted, so the completion check matches what
        // is sent.
        totalSelectedImageCount = selectedImageCount;

        MultipleImagesChuksDivideAfterUpload(albumId);


        // This notification POST is started after all batch requests have been started.
        String endPoint = "/YAlbumPictureNotification?albumId=" + albumId;

        OkulAileRequestTask okTask = new OkulAileRequestTask(getApplication(), endPoint, "POST", null, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailure(String message) {
            }
        });
        okTask.execute();

    }

    /**
     * Takes up to chunkItemSize pairs from the queue, appends albumId, sends them, then recurses
     * until the queue is empty. With 12 images this sends batches of 5, 5 and 2, and keys keep
     * their global numbers, so the second batch holds mfile_5 to mfile_9.
     */
    private void MultipleImagesChuksDivideAfterUpload(final String albumId) {

        List<NameValuePair> subPairs = new ArrayList<NameValuePair>();
        int countItem = multipleImageQueue.size();

        if (countItem == 0) {
            return;
        }


        for (int i = 0; i < countItem; i++) {
            subPairs.add(multipleImageQueue.poll());
            if (subPairs.size() == chunkItemSize) break;
        }

        subPairs.add(new BasicNameValuePair("albumId", String.valueOf(albumId)));
        UploadImageFromOkulAileServer(subPairs);

        MultipleImagesChuksDivideAfterUpload(albumId);
    }


    private void UploadImageFromOkulAileServer(final List<NameValuePair> listBase64ImageNameValues) {

        String endPoint = "/yalbumpicturemobile/new";
        OkulAileRequestTask okTask = new OkulAileRequestTask(getApplication(), endPoint, "POST", listBase64ImageNameValues, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // With a full batch the list holds 6 pairs, so 5 images are counted.
                int selectedImageArraySize = listBase64ImageNameValues.size() - 1; //albumId ekstra eklendiği için
                // Batch responses may arrive in any order, so completion is detected by summing
                // image counts rather than by counting requests. The dialog is closed and the page
                // reloaded only when the sum equals totalSelectedImageCount. A failed batch is
                // counted too, so the dialog closes once every batch has answered.
                uploadedImageCount += selectedImageArraySize;
                if (uploadedImageCount == totalSelectedImageCount) {

                    mediaPickerDialog.dismiss();
                    suWebViewBuilder.Reload();
                    hideProgressDialog();

                    uploadedImageCount = 0;
                    totalSelectedImageCount = 0;
                }
            }

            @Override
            public void onFailure(String message) {
                ToastHelpers.ShowToast(activity, "Bir problem oluştu");
                // The result argument is not read on the success path, so passing null only adds
                // this batch's count.
                onSuccess(null);
            }
        });
        okTask.execute();

    }

    /**
     * The picker dialog is dismissed first so the spinner is the only dialog on screen.
     */
    void showProgressDialog(String message) {
        mediaPickerDialog.dismiss();
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    // Closes the dialog window
    void hideProgressDialog() {

        // Dismissing while finishing is skipped, as is the case where the dialog is not showing.
        if (progressDialog != null && progressDialog.isShowing() && !this.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. If storage is granted but the camera is denied,
        // the picker is reopened and CheckPermissions checks all three again.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_MediaPickerDialog: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    MediaPickerDialog();

                } else {

                    ToastHelpers.ShowToast(activity, getString(R.string.permission_request_mediaPickerDialog_message));

                }
                return;
            }
            case PERMISSIONS_REQUEST_DownloadManager: {

                // If request is cancelled, the result arrays are empty.
                MainApplication.WebViewAutoReload = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ToastHelpers.ShowToast(activity, getString(R.string.permission_request_downloadmanager_success_message));

                } else {

                    ToastHelpers.ShowToast(activity, getString(R.string.permission_request_mediaPickerDialog_message));

                }
                return;
            }

        }

    }

    /**
     * Listens for connectivity changes; each call must be paired with the unregister in onPause.
     */
    private void registerRecievers() {

        IntentFilter netLostFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkBroadcastReceiver, netLostFilter);
    }

    /**
     * Returns the most recently created instance, or null if none has been created yet.
     */
    public static MainActivity getInstance() {
        return mainActivity;
    }

    /**
     * The upload-service callbacks have empty bodies and take no action.
     */
    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {

    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {

    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {


    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {

    }

    /**
     * Each call sets the text and progress and resets the background colour, so an Active update
     * after an Error drops the red. Active makes the container visible; Finish forces 100% and a
     * tap loads actionLink and hides it; Error turns it red, hides the bar, and a tap hides it.
     * Finish and Error leave visibility as it was.
     */
    public void UpdateProgressView(String message, int progress, int actionCode, final String actionLink) {


        progressTitleTxt.setText(message);
        numberProgressBar.setProgress(progress);
        numberProgressBar.setVisibility(View.VISIBLE);
        progressBarContainer.setBackgroundColor(getResources().getColor(R.color.progress_bar_container_bg));

        if (actionCode == UploadProgressBarStatuses.Active) {
            progressBarContainer.setVisibility(View.VISIBLE);

        } else if (actionCode == UploadProgressBarStatuses.Finish) {

            numberProgressBar.setProgress(100);
            progressBarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    suWebViewBuilder.LoadUrl(actionLink);
                    HideProgressBarContainer();

                }
            });


        } else if (actionCode == UploadProgressBarStatuses.Error) {

            progressBarContainer.setBackgroundColor(Color.RED);
            numberProgressBar.setVisibility(View.GONE);
            progressBarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HideProgressBarContainer();

                }
            });
        }
    }

    /**
     * Also called from onCreate when a notification opens a video edit page, so the bar starts
     * hidden there.
     */
    private void HideProgressBarContainer() {

        progressBarContainer.setVisibility(View.GONE);

    }
}
