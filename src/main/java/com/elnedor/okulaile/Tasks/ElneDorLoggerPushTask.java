/*
 * Sends one log record to the log endpoint on a background thread using Apache HttpClient. The
 * record is serialized with Gson, and the request is marked as coming from the Android platform.
 */
package com.elnedor.okulaile.Tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Models.LogPushData;
import com.elnedor.okulaile.Models.SystemVariables;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Posts one log record as JSON to the log server; a failure is only logged.
 */
public class ElneDorLoggerPushTask extends AsyncTask<Void, Void, Void> {

    private LogPushData _data;

    public ElneDorLoggerPushTask(Application application, LogPushData data) {
        _data = data;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(SystemVariables.DefaultHttpScheme + SystemVariables.DevelopmentApiDomain);
            // Gson writes the record's fields as a JSON object, and the UTF-8 charset keeps
            // non-ASCII log text intact in the body.
            StringEntity entity = new StringEntity(new Gson().toJson(_data), "UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("su-platform", "android");
            // The response is not examined. Only an exception, for example when there is no
            // network, reaches the catch, which logs it under the okulAile tag.
            httpClient.execute(httpPost);
        } catch (Exception e) {
            L.e("okulAile", e);
        }
        return null;
    }
}
