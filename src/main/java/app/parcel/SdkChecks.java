/*
 * Returns true on Android 13 (API 33, Tiramisu) and higher, and false on earlier versions.
 */
package app.parcel;

import android.os.Build;

abstract class SdkChecks {
    static boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
