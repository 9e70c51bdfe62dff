/*
 * Loads the Athelas font from the app assets and applies a typeface, style and text size to a
 * TextView.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontHelpers {
    public static Typeface GetAthelasTypeface(Activity activity){
        return Typeface.createFromAsset(activity.getAssets(), "Athelas.ttc");
    }
    /**
     * Maps "bold", "italic" and "bold-italic" to Typeface constants, and anything else to NORMAL.
     * fontStyle must not be null, because switching on a null String throws. A positive size
     * divides fontSize, so 18 with size 1.5 gives 12. A zero or negative size uses fontSize
     * unchanged, which avoids dividing by zero.
     */
    public static void DecorateTextViewStyle(TextView textView, Typeface mTypeface,String fontStyle, int fontSize, float size) {

        int fontStyleInt;
        switch (fontStyle) {
            case "bold":
                fontStyleInt = Typeface.BOLD;
                break;
            case "italic":
                fontStyleInt = Typeface.ITALIC;
                break;
            case "bold-italic":
                fontStyleInt = Typeface.BOLD_ITALIC;
                break;
            default:
                fontStyleInt = Typeface.NORMAL;
                break;

        }
        textView.setTypeface(mTypeface, fontStyleInt);

        if (size > 0) {
            textView.setTextSize(fontSize / size);
        } else {
            textView.setTextSize(fontSize);
        }
    }
}
