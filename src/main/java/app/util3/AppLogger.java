/*
 * Writes error-priority entries to the Android log. logError and logException pass through
 * logErrorWithThrowable, which formats the message and hands it to printLog. printLog walks a
 * fresh stack trace to find the first frame outside this class and builds one line from the thread
 * id, caller, message and optional stack trace. That line is then written under one fixed tag.
 */
package app.util3;

import android.util.Log;

import util001.framework.init.AppStrings;

public abstract class AppLogger {

    public static void logTrace(final Throwable throwable, final String messagePattern, final Object... args) {
    }

    public static void logDebug(final String messagePattern, final Object... args){
        logTrace(null, messagePattern, args);
    }

    public static void logInfo(final String messagePattern, final Object... args) {
    }

    public static void logBlank(){
        logInfo("");
    }

    public static void logWarning(final String messagePattern, final Object... args) {
    }

    public static void logError(final String messagePattern, final Object... args) {
        logErrorWithThrowable(null, messagePattern, args);
    }

    public static void logException(final Throwable e) {
        // The empty pattern formats to an empty message, so the entry carries only the caller
        // location and the stack trace.
        logErrorWithThrowable(e, "");
    }

    private static void printLog(int priority, String messagePattern, Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        Throwable exception = new Throwable();
        // A new Throwable records the stack at this point, and index 0 is printLog itself.
        final StackTraceElement[] stackTrace = exception.fillInStackTrace().getStackTrace();
        String className = "<unknown>";
        // Skip the logger's own frames to find the calling location
        for (int i = 2; i < stackTrace.length; ++i) {
            final String clsName = stackTrace[i].getClassName();
            final boolean inLogCls = clsName.equals(AppLogger.class.getName());
            if (!inLogCls) {
                // For a class with no package, lastIndexOf gives -1, so start becomes 0 and the
                // whole name is kept.
                final int start = clsName.lastIndexOf('.') + 1;
                final String simpleName = clsName.substring(start);
                // Also get rid of any inner-class nesting
                className = simpleName.substring(simpleName.lastIndexOf('$') + 1);
                className += AppStrings.methodNamePrefix + stackTrace[i].getMethodName();
                className += AppStrings.lineNumberPrefix + stackTrace[i].getLineNumber() + AppStrings.lineNumberSuffix;
                break;
            }
        }

        final long threadId = Thread.currentThread().getId();
        builder.append("[");
        builder.append(threadId);
        builder.append("]");
        builder.append(" ");
        builder.append(className);
        builder.append(": ");
        builder.append(messagePattern);
        if (null != throwable) {
            builder.append(AppStrings.stackTracePrefix);
            builder.append(Log.getStackTraceString(throwable));
        }

        Log.println(priority, "MarsLog", builder.toString());
    }

    public static void logErrorWithThrowable(final Throwable throwable, final String messagePattern, final Object... args) {
        // The pattern follows Formatter syntax, so a literal percent sign in a message must be
        // written as %%.
        printLog(Log.ERROR, String.format(messagePattern, args), throwable);
    }
}
