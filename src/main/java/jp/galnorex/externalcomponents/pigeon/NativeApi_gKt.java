/*
 * Builds reply lists for the channel: a result becomes a one-element list, and an error becomes a
 * three-element list of code, message and details. For a FlutterError these come straight from the
 * error; for any other Throwable they are the class simple name, toString(), and the cause plus
 * stack trace.
 */
package jp.galnorex.externalcomponents.pigeon;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class NativeApi_gKt {
    final static List<Object> wrapResult(Object obj) {
        return CollectionsKt.listOf(obj);
    }

    final static List<Object> wrapError(Throwable exception) {
        if (exception instanceof FlutterError) {
            return CollectionsKt.listOf(((FlutterError)exception).getCode(), exception.getMessage(), ((FlutterError)exception).getDetails());
        } else {
            String simpleName = exception.getClass().getSimpleName();
            String text = exception.toString();
            return CollectionsKt.listOf(simpleName, text, "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
    }
}
