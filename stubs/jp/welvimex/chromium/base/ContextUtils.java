/*
 * Stand-in for the embedded browser engine's base library (not served by any registry, not
 * rebuilt): it keeps the application context the engine is started with. Only the members the
 * project calls.
 */
package jp.welvimex.chromium.base;

import android.app.Application;
import android.content.Context;

public final class ContextUtils {
    private static Context applicationContext;

    private ContextUtils() {
    }

    public static void initApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }
}
