package com.elnedor.gallery.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class GridViewPrefences {
    private SharedPreferences _preferences;

    public GridViewPrefences(Context context) {
        _preferences = context.getSharedPreferences("galleryGridView", Context.MODE_PRIVATE);
    }

    public int getIntPef(String key, int defaultValue) {
        return _preferences.getInt(key, defaultValue);
    }

    public void writeIntPef(String key, int value) {
        _preferences.edit().putInt(key, value).apply();
    }
}
