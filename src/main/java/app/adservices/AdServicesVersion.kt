package app.adservices

import android.os.Build
import android.os.ext.SdkExtensions

/**
 * The version of the S SDK extensions that carry AdServices; 0 before Android R, which has none.
 */
internal object AdServicesVersion {
    fun version(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) else 0
}
