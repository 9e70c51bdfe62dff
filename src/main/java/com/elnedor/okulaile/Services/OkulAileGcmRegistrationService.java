package com.elnedor.okulaile.Services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Tasks.GcmRegistrationTask;

import java.io.IOException;

/**
 * Gets an InstanceID token, registers it with the app server, subscribes to topics and records the
 * outcome in default shared preferences.
 */
public class OkulAileGcmRegistrationService extends IntentService {

    private static final String TAG = "OARegistrationService";

    private static final String[] TOPICS = {"global"};

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    public OkulAileGcmRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Registration is skipped while signed out; the token listener starts this service again
        // on the next refresh.
        if (!((MainApplication)getApplication()).IsAuthenticated())
            return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locks on the interned TAG string so concurrent token fetches in this process run one
            // at a time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);

                String token = instanceID.getToken(GCM_SENDER_ID,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                String androidGcmId = instanceID.getId();

                // The server task runs asynchronously and swallows its own errors, so the flag set
                // below means the call was started, not that the server accepted the token.
                sendRegistrationToServer(token, androidGcmId);

                // Subscribe to topic channels
                subscribeTopics(token);

                // You should store a boolean that indicates whether the generated token has been
                // sent to your server. If the boolean is false, send the token to your server,
                // otherwise your server should have already received the token.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }

        } catch (IOException e) {
            Log.d(TAG, "Failed to complete token refresh", e);

            // Only IOException clears the flag; other exceptions pass out of onHandleIntent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * Persist registration to third-party servers.
     *
     * @param token    The new token.
     * @param androidGcmId
     */
    private void sendRegistrationToServer(String token, String androidGcmId) {

        new GcmRegistrationTask(getApplication(), token, androidGcmId).execute();
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            // An IOException from any topic stops the loop and is handled as a failed token
            // refresh.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
