/*
 * Static input checks: a non-empty email must match Android's built-in address pattern, and a
 * phone number must have exactly 11 characters.
 */
package com.elnedor.okulaile.Helpers;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidationHelpers {
    public static boolean isValidEmail(CharSequence email) {
        if (TextUtils.isEmpty(email))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(CharSequence phone) {
        return (phone.length() == 11);
    }
}
