package com.elnedor.okulaile.Helpers;

import android.graphics.Color;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import com.elnedor.okulaile.R;

public class ActionBarHelpers {
    /**
     * Tinted: the status bar takes the theme's colorPrimaryDark. Otherwise it is plain black.
     */
    public static void tintSystemBars(AppCompatActivity activity, boolean tint) {
        int color = Color.BLACK;
        if (tint) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
            color = value.data;
        }
        activity.getWindow().setStatusBarColor(color);
    }
}
