/*
 * Reads a JSON asset file into a string, and parses the app settings file into an
 * ApplicationSettings object with Gson.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnedor.okulaile.OnBoarding.ApplicationSettings;

import java.io.IOException;
import java.io.InputStream;

public class JsonHelpers {


    /**
     * Reads the whole file in one read sized by available(), then decodes the bytes as UTF-8.
     * Returns null when the asset cannot be opened or read.
     */
    public static String loadJSONFromAsset(Activity activity, String fileName) {
        String json = null;
        try {
            InputStream is = activity.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static String loadApplicationSettingsJSONFromAsset(Activity activity) {
        return loadJSONFromAsset(activity, "ulugbeyApp_appSettings.json");
    }

    /**
     * A missing asset gives a null string, and Gson returns null for null input. Callers must
     * therefore handle a null settings object.
     */
    public static ApplicationSettings getApplicationSettings(Activity activity) {
        String appSettings = loadApplicationSettingsJSONFromAsset(activity);
        Gson gson = new Gson();
        ApplicationSettings response = gson.fromJson(appSettings, new TypeToken<ApplicationSettings>() {
        }.getType());
        return response;
    }

}
