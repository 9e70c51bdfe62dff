/*
 * Hosts the app's site inside an Activity's WebView. The constructor builds a fixed set of request
 * headers, loads the start page, and installs a URL-routing client and a file-chooser chrome
 * client. Each navigation goes through shouldOverrideUrlLoading, which sends matching URLs to
 * native activities or the browser and reloads everything else with the same headers.
 * onPageStarted then compares hosts and hands foreign ones to a confirmation dialog. PageLoadBegin
 * and PageLoadFinished share flags that drive a delayed pull-to-refresh spinner, and the public
 * load methods reset the action bar menu after each load.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.elnedor.gallery.helpers.UriHelpers;
import com.elnedor.okulaile.BuildConfig;
import com.elnedor.okulaile.GalleryImageActivity;
import com.elnedor.okulaile.ImageGallery;
import com.elnedor.okulaile.Logon2Activity;
import com.elnedor.okulaile.MainActivity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.R;
import com.elnedor.video.Activities.VideoActivity;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.cookie.Cookie;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class SuWebViewBuilder {
    WebView _suWebView;
    public Menu menu;
    String _pageLoadingMessage;
    private String _baseUrl;
    MainApplication _mainApplication;
    Activity _activity;
    ElneDorLoggerHelpers _elneDorLoggerHelpers;
    /**
     * Built once in the constructor and sent with every header-aware load; the javascript: and
     * offline-asset loads go out without it.
     */
    Map<String, String> headerParameters;
    public boolean _isAndroidEmulator;
    boolean _sys_bool_app;
    /**
     * Points at the camera output file created on each chooser opening; it is public so the
     * activity result handler can pick up the photo.
     */
    public Uri mCapturedImageURI = null;
    /**
     * Each callback is only overwritten when the new one is non-null, so a stale callback survives
     * a call that passes null for it.
     */
    public ValueCallback<Uri[]> mUploadMessagges;
    public ValueCallback<Uri> mUploadMessagge;
    public static final int FILECHOOSER_RESULTCODE = 2888;
    /**
     * Set by GoBack and cleared by onPageStarted only when the back navigation lands on a /duvar
     * URL.
     */
    boolean webViewGoBack=false;
    public PullToRefreshLayout mPullToRefreshLayout;

    //bambaşka sayfalar için bypass urller.
    private List<String> specialDomains =
            Arrays.asList("odeme.okulaile.com","odeme.quupengine.com","okulaile.musteriyonetimi.com");

    /**
     * Expects the activity layout to contain both sosyal_webView and ptr_layout, since both are
     * used without null checks later.
     */
    public SuWebViewBuilder(Activity ac, String startUrl, boolean sys_app) {
        _activity = ac;
        _suWebView = (WebView) ac.findViewById(R.id.sosyal_webView);
        mPullToRefreshLayout = ((PullToRefreshLayout) ac.findViewById(R.id.ptr_layout));
        _pageLoadingMessage= ac.getResources().getString(R.string.message_pageloadingmessage);

        _mainApplication = (MainApplication)_activity.getApplication();
        _baseUrl =_mainApplication.getBaseOkulAileUrl();
        _isAndroidEmulator = _mainApplication.getIsAndroidEmulator();
        _sys_bool_app= sys_app;
        _elneDorLoggerHelpers=new ElneDorLoggerHelpers(_mainApplication);

        headerParameters = new HashMap<String, String>();
        headerParameters.put("su-platform","android");
        boolean isTablet = _mainApplication.IsTablet();
        // String concatenation turns the flag into "true" or "false".
        headerParameters.put("su-tablet",isTablet+"");
        headerParameters.put("vup", "1");


        headerParameters.put("app-version",String.valueOf(BuildConfig.VERSION_CODE));
        headerParameters.put("app-variant",_activity.getString(R.string.sys_variant));

        // With no base URL the logon screen opens and construction stops here, so the WebView gets
        // no clients, settings or initial load.
        if (TextUtils.isEmpty(_baseUrl)){
            ActivityHelpers.OpenLogonActivity(ac);
            return;
        }
        // The start path is appended directly to the base URL, so "/notification" gives base +
        // "/notification"; null or empty falls back to "/duvar".
        if (TextUtils.isEmpty(startUrl))
            _suWebView.loadUrl(_baseUrl+"/duvar",headerParameters);
        else
            _suWebView.loadUrl(_baseUrl+startUrl,headerParameters);

        _suWebView.setWebViewClient(new SuWebViewClient());
        _suWebView.setWebChromeClient(new SuWebChromeClient());

        initWebViewSettings();
        // Acts only when startUrl is exactly "/notification".
        resetNotificationCount(startUrl);
    }

    private void initWebViewSettings() {
        WebSettings webSettings = _suWebView.getSettings();
        String cachePath = _activity.getCacheDir().getAbsolutePath(); //API-17 -> path to cache directory (Ex.: '/data/data/appname/cache/')
        webSettings.setAppCachePath(cachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //Load from cache if exist or from network
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);

        // Keeps pinch zoom from setBuiltInZoomControls but hides the on-screen zoom buttons.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled((_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        //Set hardware accelerated for webview. Recommended: Layer Type: HARDWARE for scrolling and animation, Layer Type: SOFTWARE for static content
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            _suWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            _suWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the WebView load some http subresources inside https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Deletes the legacy WebView databases and clears the cache; passing true also removes cached
     * disk files.
     */
    public void ClearCache(){
        _activity.deleteDatabase("webview.db");
        _activity.deleteDatabase("webviewCache.db");
        _suWebView.clearCache(true);
    }

    public void RemoveCookieSync()
   {
       // CookieSyncManager.getInstance throws unless createInstance ran first, so this order is
       // required. The stored domain and base URL are dropped along with the cookies.
       CookieSyncManager.createInstance(_suWebView.getContext());
       CookieManager.getInstance().removeAllCookie();
       CookieSyncManager.getInstance().sync();

       _mainApplication.RemoveStringData("oaDomain");
       _mainApplication.RemoveStringData("oaBaseUrl");
   }

    private class SuWebViewClient extends WebViewClient {

        /**
         * Always returns true, so the WebView never follows a link on its own. The checks run top
         * to bottom and the first match wins; anything unmatched is reloaded with
         * headerParameters, which keeps the custom headers on in-page navigation.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Cookie oaAuthToken = _mainApplication.getOkulAileAuthCookie();
            Log.d("okulAile", "shouldOverrideUrlLoading: " + url);
            Uri uri;
            // Marks the load finished so the spinner poller stops, even though the activity is
            // finishing.
            if (url.contains("/duvar?reset=ck")) {
                ToastHelpers.ShowToast(_activity, _activity.getString(R.string.password_changed));
                Intent i = new Intent(_activity, Logon2Activity.class);
                i.putExtra("fragmentIndex", 1);
                _activity.startActivity(i);
                _activity.finish();
                PageLoadFinished();
                return true;
            }

            // A logon URL is intercepted only when there is no auth cookie; with a cookie it falls
            // through and loads in the WebView.
            if (url.endsWith("/logon")) {
                if (oaAuthToken == null) {
                    ActivityHelpers.OpenLogonActivity(_activity);
                    return true;
                }
            }

            // Repeats the logon test on the parsed Uri's string form, which can differ from the
            // raw url.
            uri = Uri.parse(url);
            if (uri != null) {
                String str = uri.toString();
                if (str.endsWith("/logon")) {
                    if (oaAuthToken == null) {
                        ActivityHelpers.OpenLogonActivity(_activity);
                        return true;
                    }
                }
            }

            if (url.contains("https://odeme.okulaile.com")
                    || url.contains("odeme.quupengine.com")) {
                BrowserHelpers.OpenUrlInBrowser(_activity, url);
                return true;
            }

            if (url.contains("okulaile.musteriyonetimi.com")) {
                BrowserHelpers.OpenUrlInBrowser(_activity, url);
                return true;
            }

            // Any URL containing "picture" and ending in ".jpg" opens in the native image viewer.
            if (url.contains("picture") && url.endsWith(".jpg")) {
                Bundle b = new Bundle();
                b.putString("pictureUrl", url);
                ActivityHelpers.OpenActivity(_activity, GalleryImageActivity.class, b);
                return true;
            }

            // For example, "/sube/5/yalbum/9?showUpload=true" has segments [sube, 5, yalbum, 9]
            // and opens ImageGallery for a result.
            List<String> segments = uri.getPathSegments();
            // Album URLs need exactly four path segments; "/edit" and "/new" pages stay in the
            // WebView. Request code REQUEST_NEW_ALBUM_CREATE is used only when showUpload=true, so
            // the caller can react to uploads.
            if (segments != null && segments.size() == 4 && url.contains("/sube/") && url.contains("/yalbum/") && !url.endsWith("/edit") && !url.endsWith("/new")) {
                String showUpload = uri.getQueryParameter("showUpload");
                Bundle b = new Bundle();
                b.putString("gallery_url", url);
                if (showUpload != null && showUpload.equals("true")) {
                    ActivityHelpers.OpenActivityForResult(_activity, ImageGallery.class, MainActivity.REQUEST_NEW_ALBUM_CREATE, b);
                } else {
                    ActivityHelpers.OpenActivity(_activity, ImageGallery.class, b);
                }
                return true;
            }

            // Uri.getQueryParameter throws on opaque URIs such as "mailto:x", so these are only
            // logged and fall through to a plain load.
            if (uri.isOpaque()) {
                Crashlytics.logException(new UnsupportedOperationException("This isn't a hierarchical URI. url:" + url));
            } else {
                String action = uri.getQueryParameter("action");
                String subeId = uri.getQueryParameter("subeId");
                // The video upload screen opens only when a subeId is present; without one the URL
                // loads normally.
                if (StringHelpers.equalsNullable(action, "videoupload") && !TextUtils.isEmpty(subeId)) {
                    Bundle b = new Bundle();
                    b.putString("subeId", subeId);
                    b.putString("action", action);
                    ActivityHelpers.OpenActivity(_activity, VideoActivity.class, b);
                    return true;
                } else if (StringHelpers.equalsNullable(action, "videoUploadForUploadPath")) {
                    String uploadPath = uri.getQueryParameter("uploadPath");
                    if (!TextUtils.isEmpty(uploadPath)) {
                        Bundle b = new Bundle();
                        // The path arrives with placeholder tokens, so "a$000$b$001$c$002$d"
                        // becomes "a?b&c=d".
                        uploadPath = uploadPath.replace("$000$", "?").replace("$001$", "&").replace("$002$", "=");
                        b.putString("uploadPath", uploadPath);
                        b.putString("action", action);
                        ActivityHelpers.OpenActivity(_activity, VideoActivity.class, b);
                        return true;
                    }
                }
            }

            // Also hides the menu items that a previous native screen may have shown.
            view.loadUrl(url, headerParameters);
            resetActionBarIcons();

            _activity.setTitle(R.string.app_title);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PageLoadBegin();
            try {
                // If the host lookup throws, the error is logged with the device id and the page
                // carries on loading.
                String urlHost = UriHelpers.UriToHostName(url);

                // A load may continue only if it is on the base URL's host, is the bundled offline
                // page, or has a host in specialDomains; anything else is stopped and offered to
                // the user as an external link.
                if ((!urlHost.equals(UriHelpers.UriToHostName(_baseUrl)))
                        && !url.endsWith("/offline.html") && !specialDomains.contains(urlHost))
                {
                    OpenExternalUrl(url);
                    return;
                }
            }
            catch (Exception e)
            {
                _elneDorLoggerHelpers.Error("onPageStarted mismatchurl exception. BaseUrl:" + _baseUrl + " Request Url: " + url+ " DeviceId:" + _mainApplication.GetDeviceId() + " Exception:" + e.getMessage());
                Crashlytics.logException(e);
            }
            // After GoBack, landing on any /duvar URL triggers a fresh headered load of base +
            // "/duvar" instead of the history entry, and super is skipped. Landing elsewhere
            // leaves the flag set.
            if(webViewGoBack){
                if(url.contains("/duvar")){
                    LoadUrl("/duvar");
                    webViewGoBack=false;
                    return;
                }
            }
            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url) {
            // Stops the spinner whether it came from the timer or from a user pull.
            if (mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshComplete();
            }
            PageLoadFinished();
            super.onPageFinished(view, url);

        }
    }

    /**
     * Stores the callbacks, reserves a timestamped IMG_<millis>.jpg file under Pictures for the
     * camera, and then starts a chooser. The chooser offers multi-select content picking, typed
     * from the current URL, with camera capture as an extra option. The result arrives in the
     * activity under FILECHOOSER_RESULTCODE.
     */
    private void openFileChooserWithCallbackUris(ValueCallback<Uri[]> filePathCallback, ValueCallback<Uri> uploadMsg) {
        if (filePathCallback != null)
            mUploadMessagges = filePathCallback;
        if (uploadMsg != null)
            mUploadMessagge = uploadMsg;

        try {
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "OkulAileUploadFileFolder");
            // mkdirs also creates any missing parent directories; its result is not checked.
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }
            File file = new File(imageStorageDir + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis()) + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);

            final Intent captureIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.setType(FileHelpers.GetUploadedFileContentType(GetCurrentUrl()));

            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            // EXTRA_INITIAL_INTENTS adds the camera intent as an extra entry next to the content
            // pickers.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            _activity.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        } catch (Exception e) {
            // Any failure, including storage access, only shows a generic toast.
            ToastHelpers.ShowToast(_activity, _activity.getString(R.string.error_general_message));
        }
    }

    private class SuWebChromeClient extends WebChromeClient {
        /**
         * These overloads are not overrides of the public WebChromeClient API. The single-value
         * forms below pass null for the array callback and resolve to this three-argument form,
         * because their second argument is a ValueCallback rather than a String.
         */
        public void openFileChooser(ValueCallback<Uri[]> filePathCallback, ValueCallback<Uri> uploadMsg, String capture) {
            openFileChooserWithCallbackUris(filePathCallback, uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(null, uploadMsg, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(null, uploadMsg, acceptType);
        }

        // openFileChooser for Android 5.0+
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Returning true claims the request, so the callback must later be answered from the
            // activity result.
            openFileChooserWithCallbackUris(filePathCallback, null);
            return true;
        }

        /**
         * Forwards page console output to logcat with its source file and line.
         */
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("MyApplication", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());
            return super.onConsoleMessage(cm);
        }
    }


    public void GoBack() {
        // The flag must be set before goBack so the resulting onPageStarted sees it.
        webViewGoBack=true;
        _suWebView.goBack();
    }

    public void ExecuteJavaScript(String javaScript) {
        // Runs the script through a javascript: URL; no headers are attached.
        _suWebView.loadUrl("javascript:" + javaScript);
    }

    public WebView GetWebView() {
        return this._suWebView;
    }

    public void Reload() {
        // The cache is cleared before the current URL is reloaded, so the reload fetches fresh
        // content with headers.
        ClearCache();
        String webUrl = this._suWebView.getUrl();
        _suWebView.loadUrl(webUrl,headerParameters);
        resetActionBarIcons();
    }

    /**
     * The path is relative to the base URL, and loading "/notification" also clears the
     * notification counters.
     */
    public void LoadUrl(String urlPath) {
        _activity.setTitle(R.string.app_title);
        _suWebView.loadUrl(_baseUrl + urlPath,headerParameters);
        resetActionBarIcons();
        resetNotificationCount(urlPath);
    }

    /**
     * Takes a full URL and skips the notification reset.
     */
    public void LoadUrlWithOutBaseUrl(String urlPath) {
        _activity.setTitle(R.string.app_title);
        _suWebView.loadUrl(urlPath,headerParameters);
        resetActionBarIcons();
    }


    public String GetCurrentUrl() {
        return _suWebView.getUrl();
    }

    private void resetNotificationCount(String path) {
        // Only the exact path "/notification" counts. The launcher badge is removed right away,
        // and the in-app counter is zeroed 5 seconds later on the thread that created the Handler.
        if("/notification".equals(path)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity =  (MainActivity)_activity;
                    // The cast assumes the host activity is a MainActivity.
                    if(mainActivity!=null)
                        mainActivity.setNotifCount(0);

                }
            }, 5000);
            try {
                // Badge errors are logged, not rethrown, because launcher support varies.
                ShortcutBadger.removeCount(_activity);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Hides the back, select and new-messages items and the submenu, then re-enables
     * pull-to-refresh. Any exception is only logged so that a page load is never blocked.
     */
    private void resetActionBarIcons() {
        try {
            MenuItem backButton=null;
            if (this.menu != null) {
                backButton = this.menu.findItem(R.id.action_back);
                if(backButton!=null) backButton.setVisible(false);
                if (this.menu.findItem(R.id.action_select) != null)
                    this.menu.findItem(R.id.action_select).setVisible(false);
                if (this.menu.findItem(R.id.action_newmessages) != null)
                    this.menu.findItem(R.id.action_newmessages).setVisible(false);
            }

            subMenuDecorate();
            if(mPullToRefreshLayout!=null){
                mPullToRefreshLayout.setEnabled(true);
            }
        }
        catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Hides the submenu item and removes every entry added under group 9999; it does nothing until
     * menu is set.
     */
    public void subMenuDecorate() {
        if (this.menu != null) {
            MenuItem subMenuMenuItem = menu.findItem(R.id.action_submenu) ;
            if (subMenuMenuItem != null) {
                subMenuMenuItem.setVisible(false);
                SubMenu subMenu = subMenuMenuItem.getSubMenu();
                if (subMenu != null) {
                    subMenu.removeGroup(9999);
                }
            }
        }
    }

    private void OpenExternalUrl(String url) {
        // Stops the current load first so the external page does not render inside the WebView.
        _suWebView.stopLoading();

        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    if(intent.getScheme().equals("https")||intent.getScheme().equals("http"))
                    {
                        url = intent.getStringExtra("browser_fallback_url");
                        if (TextUtils.isEmpty(url)) {
                            url = null;
                        }
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
                url = null;
            }
        }
        if (!TextUtils.isEmpty(url)) {
            // No dialog is shown while the activity is finishing, which avoids attaching a window
            // to a dying activity.
            if (!_activity.isFinishing()) {
                final String finalUrl = url;
                new AlertDialog.Builder(_activity)
                        .setTitle("Yönlendiriliyorsunuz")
                        .setMessage("Harici bir bağlantıya yönlendiriliyorsunuz, devam etmek istiyor munuz?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                try {
                                    // With no app able to handle the URL, a toast is shown instead
                                    // of a crash.
                                    _activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    ToastHelpers.ShowToast(_activity, "Bir problem oluştu ve adres açılamadı.");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } else {
            ToastHelpers.ShowToast(_activity, "Bir problem oluştu ve adres açılamadı.");
        }
    }

    private void MismatchUrlMessage(String baseUrl, String url) {
       _elneDorLoggerHelpers.Error("RequestUrl and BaseUrl mismatch. BaseUrl:" + baseUrl + " Request Url: " + url+ " DeviceId:" + _mainApplication.GetDeviceId());

        _suWebView.stopLoading();
        _suWebView.setVisibility(View.GONE);
        if (!_activity.isFinishing()) {
            new AlertDialog.Builder(_activity)
                    .setTitle("Bir hata oluştu")
                    .setMessage("Uygulama bilinmeyen bir kaynaktan transfer edilmeye çalışılıyor. Lütfen mobil cihazınızda veya interneti kullandığınız ağda bir problem olmadığından emin olun!")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * These fields are shared by PageLoadBegin's poller and PageLoadFinished; a new page start
     * resets them for any poller still running.
     */
    long pageLoadStartTime = 0;
    boolean isPageLoadingFinish = false;
    boolean isRequestLong = false;

    /**
     * Polls once a second and shows the pull-to-refresh spinner once the load has run three whole
     * seconds. Each poller stops when the finish flag is set or after it shows the spinner.
     */
    private void PageLoadBegin() {
        pageLoadStartTime = System.currentTimeMillis();
        isPageLoadingFinish = false;
        isRequestLong = false;
        Log.d("okulAile", "PageLoadBegin");


        final Handler handler = new Handler();
        // Polls every second; shows the refresh indicator once loading takes longer than 2 seconds
        handler.postDelayed(new Runnable() {
            private long time = 0;
            @Override
            public void run() {
                if (isPageLoadingFinish) {
                    handler.removeCallbacksAndMessages(null);
                    return;
                }
                time += 1000;
                long rawTime = System.currentTimeMillis();
                long loadTime = rawTime - pageLoadStartTime;
                // Integer division truncates, so 2999 ms gives 2 (keep polling) and 3000 ms gives
                // 3, which shows the spinner on about the third tick.
                int SelectedSeconds = (int) (loadTime/1000);
                if (SelectedSeconds > 2) {
                    Log.d("okulAile", "PageLoadBegin işlem 3 saniyeden uzun sürüyor..");
                    isRequestLong = true;
                    mPullToRefreshLayout.setRefreshing(true);
                    handler.removeCallbacksAndMessages(null);
                } else {
                    Log.d("okulAile", "PageLoadBegin TimerExample Going for... " + time);
                    handler.postDelayed(this, 1000);
                }

            }
        }, 1000);
    }

    private void PageLoadFinished() {
        // Only sets the flag; the poller sees it on its next tick and removes its callbacks.
        isPageLoadingFinish = true;
        Log.d("okulAile", "PageLoadFinished isRequestLong:" + isRequestLong);
    }

    public void LoadOfflinePage() {
        // Loaded without headers; onPageStarted lets it through because the URL ends in
        // "/offline.html".
        _suWebView.loadUrl("file:///android_asset/offline.html");
    }

    public boolean IsOfflinePageActive() {
        // A null WebView or URL counts as not offline.
        if (_suWebView != null) {
            String url = _suWebView.getUrl();
            if (!TextUtils.isEmpty(url))
                return url.endsWith("/offline.html");
        }
        return false;
    }

    public void LoadStartPage() {
        // Reloads the wall page from the base URL without touching the title or the menu.
        _suWebView.loadUrl(_baseUrl + "/duvar", headerParameters);
    }
}
