/*
 * Wraps android.util.Log under the fixed tag "KReader". There are verbose, debug, info, warn and
 * error levels, most of them with a form that also takes a throwable. Every method writes only
 * while enabled is true.
 */
package jp.galnorex.kreader.android.epub.support;

import android.util.Log;

public abstract class KReaderLog {

    private static final String TAG = "KReader";
    /**
     * Taken once at class load from BuildVariant.isDebugBuild(), which returns false. So every
     * logging call here writes nothing.
     */
    public static final boolean enabled = BuildVariant.isDebugBuild();

    public static void verbose(String message) {
        if (enabled) {
            Log.v(TAG, message);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void error(String message, Throwable throwable) {
        if (enabled) {
            Log.e(TAG, message, throwable);
        }
    }

    public static void debug(String message, Throwable throwable) {
        if (enabled) {
            Log.d(TAG, message, throwable);
        }
    }

    public static void warn(String message, Throwable throwable) {
        if (enabled) {
            Log.w(TAG, message, throwable);
        }
    }

    public static void info(String message, Throwable throwable) {
        if (enabled) {
            Log.i(TAG, message, throwable);
        }
    }
}
