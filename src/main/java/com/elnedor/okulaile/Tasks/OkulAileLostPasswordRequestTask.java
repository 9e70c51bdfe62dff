/*
 * Sends a lost-password form to a tenant domain in the background and hands back the parsed JSON
 * reply. Unlike OkulAileRequestTask, it sends no session cookies and no app-version or platform
 * header. A non-200 status, an unreadable body, invalid JSON or any exception all produce null.
 * That null is delivered through onSuccess; onFailure is only called on cancellation.
 */
package com.elnedor.okulaile.Tasks;

import android.os.AsyncTask;

import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Handlers.DataHandler;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OkulAileLostPasswordRequestTask extends AsyncTask<Void, Void, JSONObject> {

    private DataHandler<JSONObject> _dataHandler;
    String _tenantDomain;
    List<NameValuePair> _parameters;

    public OkulAileLostPasswordRequestTask(String tenantDomain, List<NameValuePair> parameters, DataHandler<JSONObject> dataHandler) {

        _dataHandler = dataHandler;
        _tenantDomain = tenantDomain;
        _parameters = parameters;
    }

    @Override
    protected JSONObject doInBackground(Void... arg0) {

        try {
            HttpClient httpclient = new DefaultHttpClient();

            String domain = "https://" + _tenantDomain + "/logon/lostPassword/new";

            HttpPost httpPost = new HttpPost(domain);

            // With null parameters, the POST is sent with no body.
            if (_parameters != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(_parameters));
            }
            httpPost.setHeader("Accept", "application/json");
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);
            return HttpResultToJsonObject(response);
        } catch (IOException e) {
            L.e("okulAile", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only status 200 is parsed; every other status, including other 2xx codes, returns null. The
     * body must be a JSON object, otherwise a JSONException also leads to null.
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
     * Both branches forward the same value, so a null result is the only sign of failure.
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
