/*
 * Stand-in for Google Analytics of play-services-analytics (no registry serves it; an analytics
 * service, not rebuilt): trackers made here send their hits to the device log.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** The tracker's configuration resource names a property on a server; there is none here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** A screen's start and stop go to the device log, as the trackers' hits do. */
    public void reportActivityStart(Activity activity) {
        Log.d("GoogleAnalytics", "start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d("GoogleAnalytics", "stop " + activity.getClass().getName());
    }
}
