// Stand-in for GCM's GcmPubSub: a topic subscription is a log line.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Log.d("GcmPubSub", "subscribe " + topic);
    }
}
