package com.elnedor.okulaile.Helpers;

import android.content.Context;
import android.widget.Toast;

public class ToastHelpers {
    public static void ShowToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void ShowToast(Context context, int resId) {
        ShowToast(context, context.getString(resId));
    }
}
