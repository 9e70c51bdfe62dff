/*
 * Sends log messages by wrapping each one in a LogPushData and running an ElneDorLoggerPushTask.
 * This happens only when the application reports logging as enabled. Error and Info differ only in
 * the level number they pass: 4 for Error and 2 for Info.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.LogPushData;
import com.elnedor.okulaile.Tasks.ElneDorLoggerPushTask;

public class ElneDorLoggerHelpers {

    Application _application;
    /**
     * Stays false when the helper is built with a null application, which turns every later call
     * into a no-op.
     */
    Boolean _loggerEnable = false;

    public ElneDorLoggerHelpers(Application application) {
        _application = application;
        if (application != null) {
            // The application must be a MainApplication, because any other Application subclass
            // makes this cast throw.
            _loggerEnable = ((MainApplication) application).LoggerEnable();
        }
    }

    private void PushData(String message, int k) {
        if (!_loggerEnable) {
            return;
        } else {
            try {
                LogPushData data = new LogPushData(null,
                        "log",
                        null,
                        null,
                        null,
                        null,
                        message,
                        message,
                        null,
                        k,
                        0);
                ElneDorLoggerPushTask task = new ElneDorLoggerPushTask(_application, data);
                task.execute();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void Error(String err) {
        PushData(err, 4);
    }

    public void Info(String infoMessage) {
        PushData(infoMessage, 2);
    }

}
