package image.pipeline;

import android.util.Log;

/**
 * Logs the renderer's messages, formatted with String.format when arguments are given.
 */
public final class Log2 {
    private static final String TAG = "pipeline";

    private Log2() {
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
