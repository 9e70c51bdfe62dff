// Stand-in for GCM's InstanceID: id and token are random UUIDs kept for the install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("instanceid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        return get("id");
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Ignores its arguments; the real call fetches a server-issued token per sender and scope.
        return get("token");
    }

    private synchronized String get(String key) {
        String value = preferences.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }
}
