package app.adservices

import android.content.Context
import android.util.Log

/**
 * AdServicesInvoker is responsible for invoking AdServices API's with exception handling.
 */
public object AdServicesInvoker {

    /**
     * Invokes an AdServices API on the given [Context] with exception handling.
     */
    public fun <T> invokeSafely(context: Context, tag: String, manager: (Context) -> T): T? {
        var result: T? = null

        // Only NoClassDefFoundError is caught, which occurs when the adservices classes are
        // absent. Other exceptions propagate.
        try {
            result = manager.invoke(context)
        } catch (exception: NoClassDefFoundError) {
            Log.d(
                tag,
                "Unable to find adservices code, check manifest for uses-library tag, versionS=${ AdServicesVersion.version()}"
            )
        }

        // Null means either missing adservices code or a null result from manager.
        return result
    }
}
