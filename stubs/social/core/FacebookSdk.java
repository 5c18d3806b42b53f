/*
 * Stand-in for the Facebook SDK's setup: there is nothing to set up or log here; it tells the SDK's
 * request codes (its range from 0xface) from the app's own.
 */
package social.core;

import android.content.Context;

public final class FacebookSdk {
    private static final int REQUEST_CODE_OFFSET = 0xface;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
