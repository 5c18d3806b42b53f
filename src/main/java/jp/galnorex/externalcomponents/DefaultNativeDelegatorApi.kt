/*
 * Answers calls from the Flutter side by passing each one to the application object and converting
 * types in both directions. Config and theme are mapped to the module's types. The cookie fetch
 * joins two callbacks into one Result callback. Event and crash logs are rebuilt as a Bundle and
 * an exception.
 */
package jp.galnorex.externalcomponents

import android.content.Context
import android.os.Bundle
import java.io.Serializable
import jp.galnorex.externalcomponents.delegator.ExternalComponentDelegator
import jp.galnorex.externalcomponents.exception.FlutterException
import jp.galnorex.externalcomponents.pigeon.FlutterStackTrace
import jp.galnorex.externalcomponents.pigeon.LogEvent
import jp.galnorex.externalcomponents.pigeon.NativeConfig
import jp.galnorex.externalcomponents.pigeon.NativeDelegatorApi
import jp.galnorex.externalcomponents.pigeon.ThemeMode

class DefaultNativeDelegatorApi(val context: Context) : NativeDelegatorApi {

    /**
     * Looked up on every access, not cached; throws IllegalStateException whenever the application
     * class does not implement ExternalComponentDelegator.
     */
    private val delegator: ExternalComponentDelegator
        get() {
            val app = context.applicationContext
            if (app !is ExternalComponentDelegator) {
                throw IllegalStateException("Application must implement ExternalComponentDelegator")
            }
            return app
        }

    override fun getNativeConfig(): NativeConfig {
        return delegator.getExternalComponentConfig().toNativeConfig()
    }

    override fun getThemeMode(): jp.galnorex.externalcomponents.pigeon.ThemeMode {
        return delegator.getThemeMode().toModuleThemeMode()
    }

    /**
     * The success and failure lambdas both feed the same callback, wrapped as Result.success or
     * Result.failure.
     */
    override fun fetchGalnoRexCookie(callback: (Result<String>) -> Unit) {
        delegator.fetchGalnoRexCookie(
            { callback(Result.success(it)) },
            { callback(Result.failure(it)) },
        )
    }

    override fun sendEventLog(event: LogEvent) {
        val bundle = Bundle()
        // Entries with a null key, or with a value that is not Serializable, are dropped silently;
        // null params send an empty Bundle.
        event.params?.forEach { (k, v) ->
            if (k != null && v is Serializable) {
                bundle.putSerializable(k, v)
            }
        }
        delegator.sendEventLogByExtComponent(
            event.logName,
            bundle,
        )
    }

    override fun sendCrashLog(logMessage: String, stackTrace: FlutterStackTrace?) {
        val exception = FlutterException(message = logMessage).apply {
            val lines = stackTrace?.lines
            // With no frames, the stack trace is set to empty instead of keeping whatever trace
            // the exception was created with.
            if (lines == null) {
                this.stackTrace = emptyArray()
                return@apply
            }
            this.stackTrace = lines.map {
                StackTraceElement(
                    /* declaringClass = */ it?.methodName ?: "",
                    /* methodName = */ "",
                    /* fileName = */ it?.fileName ?: "",
                    /* lineNumber = */ it?.lineNumber?.toInt() ?: 0,
                )
            }.toTypedArray()
        }
        delegator.sendCrashLogByExtComponent(exception)
    }
}
