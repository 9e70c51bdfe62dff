/*
 * Holds process-wide state for the app. At startup it sets up crash reporting and the upload
 * service's HTTP client, then restores a saved web session cookie into the WebView cookie store.
 * It wraps one SharedPreferences file in ObscuredSharedPreferences, and other screens read and
 * write string and boolean settings through it. It also keeps static fields such as
 * WebViewAutoReload and an auth Cookie, the current Activity, and a map from activity class name
 * to last reported lifecycle status. The domain saved under "oaDomain" drives both the base URL
 * and the cookie restore.
 */
package com.elnedor.okulaile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.Helpers.ObscuredSharedPreferences;
import com.elnedor.okulaile.Models.ActivityLifeStatus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

import org.apache.http.cookie.Cookie;

public class MainApplication extends Application {

    /**
     * Computed once in onCreate; it also turns on Fabric's debuggable mode and is the value
     * LoggerEnable returns.
     */
    public static boolean _isAndroidEmulator;
    public static boolean WebViewAutoReload;
    SharedPreferences sharedPreferences;
    /**
     * Keyed by fully qualified class name; an activity that was never recorded reads as onFinish.
     */
    Map<String, ActivityLifeStatus> activityLifeStatus = new HashMap<>();
    List<Integer> _useHttpsVersions = new ArrayList<Integer>();
    private static Cookie _okulAileAuthCookie;
    public static GoogleAnalytics analytics;
    public static Tracker tracker;


    @Override
    public void onCreate()
    {
        _isAndroidEmulator = isAndroidEmulator();

        // Created before super.onCreate and before decorateCookieStore, which reads preferences
        // through it.
        sharedPreferences = new ObscuredSharedPreferences(this, this.getSharedPreferences("oa", Context.MODE_PRIVATE));

        super.onCreate();

        // SDK levels 19, 21 and 22, which getBaseOkulAileUrl checks for membership.
        _useHttpsVersions.add(Build.VERSION_CODES.KITKAT);
        _useHttpsVersions.add(Build.VERSION_CODES.LOLLIPOP);
        _useHttpsVersions.add(Build.VERSION_CODES.LOLLIPOP_MR1);

        Fabric.with(new Fabric.Builder(this)
            .kits(new Crashlytics())
            .debuggable(_isAndroidEmulator)
            .build());

        UploadService.NAMESPACE = getPackageName();
        // Uploads get a 30 second connect timeout and 5 minute read and write timeouts.
        UploadService.HTTP_STACK = new OkHttpStack(new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.MINUTES).readTimeout(5, TimeUnit.MINUTES).build());

        decorateCookieStore();

    }

    /**
     * When a domain is saved but no cookie string is stored yet, it copies the WebView's cookie
     * for that domain, appends the CookieHelpers extra parameters and stores the result under
     * "oaCookieData". Whenever a string is stored or was just built, it is set back into the
     * CookieManager for the domain. If neither source has a cookie, cookieStr stays null and
     * nothing is set. Any exception is printed and startup continues.
     */
    private void decorateCookieStore()
    {
        try
        {
            // Older platform levels require the legacy sync manager instance to exist before
            // CookieManager is used.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            String holdDomain = getOkulAileDomain();

            String cookieStr = GetStringData("oaCookieData");
            if (cookieManager != null && !TextUtils.isEmpty(holdDomain) && TextUtils.isEmpty(cookieStr))
            {
                String extraParams = CookieHelpers.getCookieExtraParams(holdDomain);
                cookieStr = cookieManager.getCookie(holdDomain);
                // If the cookie manager has no cookie for the domain, nothing is saved or set.
                if (cookieStr != null) {
                    cookieStr += extraParams;

                    SaveStringData("oaCookieData", cookieStr);
                }
            }

            Log.d("okulAile", "MainApplication decorateCookieStore");

            // At this point cookieStr is either the string stored earlier or the one just built
            // above.
            if (cookieManager != null && !TextUtils.isEmpty(holdDomain) && cookieStr != null)
            {
                cookieManager.setCookie(holdDomain, cookieStr);
                Log.d("okulAile", "MainApplication setCookie domain: " + holdDomain);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean LoggerEnable()
    {
        return _isAndroidEmulator;
    }

    public boolean IsTablet()
    {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public static String OkulAileApiDomain() {
        return "https://api.school-portal.example";
    }

    public String getNotificationRegistrationServiceUrl(){

        return getBaseOkulAileUrl() + "/RegisterMobileDevice/new";
    }

    public String getBaseOkulAileUrl()
    {
        String domain = GetStringData("oaDomain");

        if(TextUtils.isEmpty(domain))
            return null;

        return _useHttpsVersions.contains(android.os.Build.VERSION.SDK_INT) ? "https://" + domain : "https://" + domain;
    }

    public String getOkulAileDomain()
    {
        return GetStringData("oaDomain");
    }

    /**
     * commit writes synchronously, and its boolean result is not checked.
     */
    public void SaveStringData(String key, String value) {

        sharedPreferences.edit().putString(key, value).commit();

    }

    public void SaveBooleanData(String key, boolean value) {

        sharedPreferences.edit().putBoolean(key, value).commit();

    }

    /**
     * Returns null both for a missing key and for a read that throws, so callers cannot tell these
     * cases apart.
     */
    public String GetStringData(String key)
    {
        try
        {
            return sharedPreferences.getString(key, null);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * As with strings, a missing key and a failed read both give false.
     */
    public boolean GetBooleanData(String key)
    {
        try
        {
            return sharedPreferences.getBoolean(key, false);
        }
        catch (Exception e){
            return false;
        }
    }

    public void RemoveStringData(String key) {

        sharedPreferences.edit().remove(key).commit();

    }

    public boolean getIsAndroidEmulator(){
        return isAndroidEmulator();
    }

    public void setOkulAileAuthCookie(Cookie cookie){_okulAileAuthCookie = cookie;}

    public Cookie getOkulAileAuthCookie(){return _okulAileAuthCookie;}

    /**
     * Returns true at the first emulator-like match: fingerprint or model markers, then brand and
     * device both starting with "generic", then product "google_sdk". By the time the last line
     * runs, the first two flags are false, so the result equals productDevice.
     */
    private static boolean isAndroidEmulator()
    {
        String ANDROID_EMULATOR_DEVICE_NAME = "generic";

        boolean emulatorFingerprintModel = Build.FINGERPRINT.startsWith(ANDROID_EMULATOR_DEVICE_NAME)
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion");

        if(emulatorFingerprintModel)
            return true;

        boolean emulatorBrandDevice = Build.BRAND.startsWith(ANDROID_EMULATOR_DEVICE_NAME) && Build.DEVICE.startsWith(ANDROID_EMULATOR_DEVICE_NAME);

        if(emulatorBrandDevice)
            return true;

        boolean productDevice = "google_sdk".equals(Build.PRODUCT);

        boolean result = emulatorFingerprintModel | emulatorBrandDevice | productDevice;

        return result;

    }

    /**
     * getActiveNetworkInfo is null when there is no default network, which gives false; a
     * connection still being set up counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public String GetDeviceId(){
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the "IsAuthenticated" flag from the same preferences file; a missing key or a failed
     * read gives false.
     */
    public Boolean IsAuthenticated() {

        try
        {
            return sharedPreferences.getBoolean("IsAuthenticated", false);
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Keeps a reference to whichever activity last set it, until it is replaced or set to null.
     */
    private Activity mCurrentActivity = null;
    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    // LifeStatus
    public void SetActivityLifeStatus(Class activity, ActivityLifeStatus status) {
        activityLifeStatus.put(activity.getName(), status);
    }

    public ActivityLifeStatus GetActivityLifeStatus(Class activity) {

        ActivityLifeStatus status = activityLifeStatus.get(activity.getName());

        if(status == null)
            status = ActivityLifeStatus.onFinish;

        return status;

    }

    public boolean CheckActivityLifeStatus(Class activity, ActivityLifeStatus lifeStatus) {

        return GetActivityLifeStatus(activity) == lifeStatus;

    }

    /**
     * Only onResume and onCreate count as active, so any other status, or an activity never
     * reported (read as onFinish), gives false.
     */
    public boolean IsActivityActive(Class activity) {

        ActivityLifeStatus status = GetActivityLifeStatus(activity);

        switch (status)
        {
            case onResume:
            case onCreate:
                return true;
            default:
                return false;
        }
    }

}
