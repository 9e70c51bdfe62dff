// Stand-in for Google Analytics' Tracker: only the type is used (MainApplication field).
package com.google.android.gms.analytics;

public class Tracker {
}
