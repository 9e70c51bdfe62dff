// Stand-in for Google Analytics' GoogleAnalytics: only the type is used (MainApplication field).
package com.google.android.gms.analytics;

public class GoogleAnalytics {
}
