package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The store pages' bridge to analytics: BaseStoreActivity adds it to its WebView as
 * "AnalyticsWebInterface", and a page logs an event with logEvent(name, JSON of its parameters).
 */
public class AnalyticsWebInterface {
    private final FirebaseAnalytics analytics;

    public AnalyticsWebInterface(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        Bundle params = new Bundle();
        try {
            JSONObject json = new JSONObject(jsonParams == null ? "{}" : jsonParams);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.putString(key, json.getString(key));
            }
        } catch (JSONException e) {
            KReaderLog.error("AnalyticsWebInterface : " + e);
        }
        analytics.logEvent(name, params);
    }
}
