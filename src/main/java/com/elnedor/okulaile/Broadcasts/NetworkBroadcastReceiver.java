package com.elnedor.okulaile.Broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the connection on each change, not the state handed over on registering: 10 offline, 0 online over Wi-Fi, 20 online over another network.
 */
public abstract class NetworkBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected())
            onAction(10);
        else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
            onAction(0);
        else
            onAction(20);
    }

    protected abstract void onAction(int code);
}
