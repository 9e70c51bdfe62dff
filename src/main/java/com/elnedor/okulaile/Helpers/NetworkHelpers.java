/*
 * Checks connectivity through MainApplication.isOnline. When offline, it can show a toast and it
 * records an info log entry.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;

import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.R;

public class NetworkHelpers {

    /**
     * Closes the activity when there is no connection, after the error toast has been shown.
     */
    public static void CheckNetworkAfterFinish(Activity activity) {
        if (!CheckNetwork(activity, true)) {
            activity.finish();
        }
    }

    public static boolean CheckNetwork(Activity activity, boolean showMessage) {

        MainApplication mainApplication = (MainApplication) activity.getApplication();
        if (!mainApplication.isOnline()) {
            ElneDorLoggerHelpers helpers = new ElneDorLoggerHelpers(mainApplication);
            if (showMessage) {
                ToastHelpers.ShowToast(activity, mainApplication.getString(R.string.internet_connection_error));
            }
            // The info entry is logged whether or not a toast was shown, and it includes the
            // configured domain.
            helpers.Info("LogonActivity onCreate. İnternet bağlantınızı kontrol edin. Domain:" + mainApplication.getOkulAileDomain());
            return false;
        }
        return true;
    }
}
