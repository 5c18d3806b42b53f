/*
 * Stand-in for Google Analytics' Tracker: each hit goes to the device log with the current screen.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", "screen=" + screenName + " " + params);
    }
}
