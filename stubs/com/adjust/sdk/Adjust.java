/*
 * Stand-in for the Adjust attribution SDK (an ad service, not rebuilt): it keeps the started
 * configuration and logs what would be sent; it tracks no sessions and nothing reaches a server.
 */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "Started in environment " + adjustConfig.environment);
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        if (config == null) {
            Log.w(TAG, "Third party sharing not sent: the SDK is not started");
            return;
        }
        Log.i(TAG, "Third party sharing " + sharing.isEnabled + " " + sharing.granularOptions);
    }
}
