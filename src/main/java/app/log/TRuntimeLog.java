/*
 * Thin wrappers over android.util.Log that prefix every tag with "TRuntime." and return early when
 * Log.isLoggable reports the level disabled for that prefixed tag. The warn, debug and info
 * variants format the message only after that check, so disabled levels cost no formatting work.
 * The error variant passes the message and throwable through unformatted.
 */
package app.log;

import android.util.Log;

public abstract class TRuntimeLog {
    public static void error(String tag, String message, Throwable throwable) {
        tag = TRuntimeLog.tagFor(tag);
        // The prefix adds 9 characters to the tag, and older Android releases reject tags longer
        // than 23 characters in isLoggable.
        boolean loggable = Log.isLoggable(tag, Log.ERROR);
        if (!loggable) {
            return;
        }
        Log.e(tag, message, throwable);
    }

    public static void warn(String tag, String message, Object arg) {
        tag = TRuntimeLog.tagFor(tag);
        boolean loggable = Log.isLoggable(tag, Log.WARN);
        if (!loggable) {
            return;
        }
        // Wrapping the single argument in an array keeps it as one format argument even if it is
        // itself an array. A format string that needs more arguments than this throws.
        message = String.format(message, new Object[]{arg});
        Log.w(tag, message);
    }

    private static String tagFor(String tag) {
        // The prefix is 9 characters, so a caller's tag of up to 14 characters keeps the result
        // within 23.
        return "TRuntime." + tag;
    }

    public static void debug(String tag, String message, Object arg) {
        tag = TRuntimeLog.tagFor(tag);
        boolean loggable = Log.isLoggable(tag, Log.DEBUG);
        if (!loggable) {
            return;
        }
        message = String.format(message, new Object[]{arg});
        Log.d(tag, message);
    }

    public static void debugArgs(String tag, String message, Object ... args) {
        tag = TRuntimeLog.tagFor(tag);
        boolean loggable = Log.isLoggable(tag, Log.DEBUG);
        if (!loggable) {
            return;
        }
        // Here the caller's arguments are spread across the format specifiers in order.
        message = String.format(message, args);
        Log.d(tag, message);
    }

    public static void info(String tag, String message, Object arg) {
        tag = TRuntimeLog.tagFor(tag);
        boolean loggable = Log.isLoggable(tag, Log.INFO);
        if (!loggable) {
            return;
        }
        message = String.format(message, new Object[]{arg});
        Log.i(tag, message);
    }
}
