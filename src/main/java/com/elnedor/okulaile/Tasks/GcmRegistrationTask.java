/*
 * Posts this device's GCM token and instance id to the app's registration URL in the background.
 * The stored cookies for the app's domain go with the request, which ties the device to the
 * signed-in session. The token is saved locally before the request runs. Errors never reach the
 * caller: doInBackground always returns true, and the task has no onPostExecute.
 */
package com.elnedor.okulaile.Tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GcmRegistrationTask extends AsyncTask<String, Void, Boolean> {

    Application _application;
    String _token;
    String _androidGcmId;

    public GcmRegistrationTask(Application application, String token, String androidGcmId) {
        _application = application;
        _token = token;
        _androidGcmId = androidGcmId;

    }

    @Override
    protected Boolean doInBackground(String... params) {
        MainApplication mainApplication = (MainApplication) _application;
        String okulaileDomain = mainApplication.getOkulAileDomain();
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(mainApplication.getNotificationRegistrationServiceUrl());
            BasicCookieStore cookieStore = CookieHelpers.getCookieCookieManager(_application, okulaileDomain);
            ((DefaultHttpClient) httpclient).setCookieStore(cookieStore);
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair("token", _token));
            nameValuePairs.add(new BasicNameValuePair("deviceId", mainApplication.GetDeviceId()));
            nameValuePairs.add(new BasicNameValuePair("deviceAndroidGcmId", _androidGcmId));
            nameValuePairs.add(new BasicNameValuePair("deviceOs", "android"));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Saved before execute, so the stored registration id is updated even when the POST
            // fails.
            mainApplication.SaveStringData("deviceRegistrationId", _token);

            // Execute HTTP Post Request
            httpclient.execute(httppost);
        } catch (IOException e) {
        } catch (Exception e) {
            // Errors other than IOException are reported to Crashlytics; IOException is caught and
            // nothing is recorded.
            HashMap extras = new HashMap();
            extras.put("androidGcmId", _androidGcmId);
            extras.put("token", _token);
            extras.put("applicationDomain", okulaileDomain);
            Crashlytics.logException(e);
        }
        // True whatever happened above; the response status and body are never read.
        return true;
    }
}
