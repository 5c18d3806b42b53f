/*
 * Stand-in for the Adjust SDK's web bridge (an ad service, not rebuilt): it adds nothing to the web
 * view it is registered on.
 */
package com.adjust.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

public final class AdjustBridge {
    private AdjustBridge() {
    }

    public static void registerAndGetInstance(Application application, WebView view) {
    }

    public static void unregister() {
    }
}
