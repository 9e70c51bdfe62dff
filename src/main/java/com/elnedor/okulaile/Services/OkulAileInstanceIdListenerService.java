package com.elnedor.okulaile.Services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Starts registration again whenever the InstanceID token is created or rotated.
 */
public class OkulAileInstanceIdListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, OkulAileGcmRegistrationService.class);
        // The registration service does nothing unless the user is authenticated.
        startService(intent);
    }

}
