/*
 * Sends one request to the app's own domain with the stored session cookies and returns the parsed
 * JSON reply through a DataHandler. The URL is built from the current domain and the given path
 * plus a responseType=json parameter, unless the path is already an absolute http or https URL.
 * POST sends the parameters as a form body; DELETE sends no body and ignores the reply. Any other
 * method string is sent as GET. Failures of every kind arrive as onSuccess(null); onFailure is
 * only called when the task is cancelled.
 */
package com.elnedor.okulaile.Tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.BuildConfig;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.MainApplication;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OkulAileRequestTask extends AsyncTask<Void, Void, JSONObject> {

    private DataHandler<JSONObject> _dataHandler;
    MainApplication _mainApplication;
    String _path;
    /**
     * Used only by POST; GET and DELETE ignore it.
     */
    List<NameValuePair> _parameters;
    String _appVersionCode;
    String _httpMethod;

    public OkulAileRequestTask(Application application, String path, String httpMethod, List<NameValuePair> parameters, DataHandler<JSONObject> dataHandler) {

        _dataHandler = dataHandler;
        _mainApplication = (MainApplication) application;
        _httpMethod = httpMethod;
        _path = path;
        _parameters = parameters;
        // The app-version header is the build's version code, not read from the package.
        _appVersionCode = String.valueOf(BuildConfig.VERSION_CODE);
    }

    @Override
    protected JSONObject doInBackground(Void... arg0) {

        try {
            String okulAileDomain = _mainApplication.getOkulAileDomain();
            if (okulAileDomain == null)
                okulAileDomain = "";
            BasicCookieStore cookieStore = CookieHelpers.getCookieCookieManager(_mainApplication, okulAileDomain);

            DefaultHttpClient httpClient = new DefaultHttpClient();

            httpClient.setCookieStore(cookieStore);

            String domain = "https://" + okulAileDomain;

            if (_path.contains("?"))
                domain += _path + "&responseType=json";
            else
                domain += _path + "?responseType=json";


            // Tam adres verilmişse olduğu gibi kullanılır
            if (_path.startsWith("http://") || _path.startsWith("https://")) {
                // An absolute path replaces the built URL entirely, so it gets no responseType
                // parameter, while the cookies sent are still those of the app domain.
                domain = _path;
            }

            try {
                // Method names are compared case-sensitively, so "post" or "delete" would be sent
                // as GET.
                if (_httpMethod.equals("POST")) {

                    HttpPost httpPost = new HttpPost(domain);

                    if (_parameters != null) {
                        httpPost.setEntity(new UrlEncodedFormEntity(_parameters));
                    }

                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("app-version", _appVersionCode);
                    httpPost.setHeader("su-platform", "android");
                    // Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httpPost);
                    return HttpResultToJsonObject(response);

                } else if (_httpMethod.equals("DELETE")) {

                    HttpDelete httpDelete = new HttpDelete(domain);
                    httpDelete.setHeader("Accept", "application/json");
                    httpDelete.setHeader("app-version", _appVersionCode);
                    httpDelete.setHeader("su-platform", "android");
                    // The DELETE response is not read, and execution falls through to return null,
                    // so a DELETE always reaches the handler as onSuccess(null).
                    httpClient.execute(httpDelete);

                } else {

                    HttpGet httpGet = new HttpGet(domain);

                    httpGet.setHeader("Accept", "application/json");
                    httpGet.setHeader("app-version", _appVersionCode);
                    httpGet.setHeader("su-platform", "android");
                    HttpResponse response = httpClient.execute(httpGet);
                    return HttpResultToJsonObject(response);

                }

            } catch (ClientProtocolException e) {
                L.e("okulAile", e);
            } catch (IOException e) {
                L.e("okulAile", e);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only status 200 is parsed; any other status, including 204, gives null. The body must be a
     * JSON object; anything else throws JSONException and gives null.
     */
    private JSONObject HttpResultToJsonObject(HttpResponse response) {

        // check the response status
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }

        try {

            String jsonResult = EntityUtils.toString(response.getEntity());

            JSONTokener tokener = new JSONTokener(jsonResult);
            return new JSONObject(tokener);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onCancelled() {
        _dataHandler.onFailure("onCancelled");
    }

    /**
     * Both branches forward the same value. A null result means the request threw, was a DELETE,
     * did not return 200, or did not return a JSON object.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            _dataHandler.onSuccess(null);
        } else {
            _dataHandler.onSuccess(result);
        }
    }
}
