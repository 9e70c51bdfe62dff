/*
 * Signs in with email and password against a tenant domain's logon endpoint and returns the
 * session cookie in an AuthResultModel. The POST is a UTF-8 form with remember set to true. It
 * succeeds only when the server answers 200, the JSON Data field is true, and the client's cookie
 * store then holds a cookie named .oail. Every other outcome, exceptions included, yields HasError
 * true. The result always arrives through onSuccess; onFailure is only called on cancellation.
 */
package com.elnedor.okulaile.Tasks;

import android.os.AsyncTask;

import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Models.AuthResultModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OkulAileAuthTask extends AsyncTask<Void, Void, AuthResultModel> {

    private DataHandler<AuthResultModel> _dataHandler;
    private String _domain;
    private String _email;
    private String _password;

    public OkulAileAuthTask(String domain, String email, String password, DataHandler<AuthResultModel> dataHandler) {

        _domain = domain;
        _email = email;
        _password = password;
        _dataHandler = dataHandler;
    }

    @Override
    protected AuthResultModel doInBackground(Void... arg0) {
        AuthResultModel authResultModel = new AuthResultModel();
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://" + _domain + "/logon");
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("su-platform", "android");

            L.d("okuaile", httppost.getURI().toString());

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("email", _email));
                nameValuePairs.add(new BasicNameValuePair("password", _password));
                nameValuePairs.add(new BasicNameValuePair("remember", "true"));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs,
                        HTTP.UTF_8);

                httppost.setEntity(entity);

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                String responseContent = EntityUtils.toString(response.getEntity());
                L.d("okuaile", responseContent);
                L.d("okuaile", "headers:" + response.getAllHeaders());
                // Recorded for every status actually received, so callers can tell a rejected
                // login from a network failure. In the network case it keeps the model's initial
                // value.
                authResultModel.HttpCode = response.getStatusLine().getStatusCode();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    authResultModel.HasError = true;
                    return authResultModel;
                }

                JSONTokener tokener = new JSONTokener(responseContent);

                JSONObject responseJson = new JSONObject(tokener);
                // Data is read as a boolean. A missing or non-boolean value throws and ends in the
                // HasError result below.
                boolean isSuccessfull = responseJson.getBoolean("Data");

                if (isSuccessfull) {
                    // The cookie comes from this client's own store, which holds what this
                    // response set. The first cookie with that name is returned.
                    for (Cookie cookie : httpclient.getCookieStore().getCookies()) {
                        if (cookie.getName().equals(".oail")) {
                            authResultModel.HasError = false;
                            authResultModel.Cookie = cookie;
                            return authResultModel;
                        }
                    }
                }
            } catch (IOException e) {
            }
        } catch (Exception e) {
            L.e("okuaile", e);
            e.printStackTrace();
        }
        // Reached when Data is false, when the cookie is absent, or after any exception.
        authResultModel.HasError = true;

        return authResultModel;
    }

    @Override
    protected void onCancelled() {
        _dataHandler.onFailure("onCancelled");
    }

    /**
     * Both branches pass the result on unchanged, so callers must check HasError rather than wait
     * for onFailure.
     */
    @Override
    protected void onPostExecute(AuthResultModel result) {
        if (result == null) {
            _dataHandler.onSuccess(null);
        } else {
            _dataHandler.onSuccess(result);
        }
    }
}
