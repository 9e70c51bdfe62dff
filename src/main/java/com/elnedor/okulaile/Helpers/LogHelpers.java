package com.elnedor.okulaile.Helpers;

import android.util.Log;

import com.elnedor.okulaile.Models.SystemVariables;

public class LogHelpers {
    public static void LogEvent(String className, String methodName, String message) {
        Log.d(SystemVariables.LogTag, className + " " + methodName + ": " + message);
    }
}
