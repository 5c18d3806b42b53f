package jp.galnorex.kreader.android.epub.support;

import android.util.Log;

/**
 * The app's debug log: writes its messages to logcat under one tag.
 */
public final class EpubLog {
    private static final String TAG = "EpubLog";

    private EpubLog() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
