package jp.galnorex.externalcomponents.pigeon;

import A5.m_2;

import android.util.Log;

import java.util.List;

public final class NativeApi_gKt {
    final static List<Object> wrapResult(Object obj) {
        return m_2.b(obj);
    }

    /**
     * FlutterError passes its own code and details through; any other throwable uses its class
     * simple name as code and its cause plus stack trace as details.
     */
    final static List<Object> wrapError(Throwable exception) {
        if (exception instanceof FlutterError) {
            return m_2.h(((FlutterError)exception).getCode(), exception.getMessage(), ((FlutterError)exception).getDetails());
        } else {
            String simpleName = exception.getClass().getSimpleName();
            String text = exception.toString();
            return m_2.h(simpleName, text, "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
    }
}
