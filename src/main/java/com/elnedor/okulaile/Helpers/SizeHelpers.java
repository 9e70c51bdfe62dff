package com.elnedor.okulaile.Helpers;

import android.content.Context;
import android.util.TypedValue;

public class SizeHelpers {
    public static int IntToDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
