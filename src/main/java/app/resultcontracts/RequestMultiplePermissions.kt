/*
 * Builds the permission-request intent, skips the request when there is nothing to ask, and turns
 * the returned arrays into a map from permission to granted. The framework asks
 * getSynchronousResult first; a non-null result means no launch, otherwise the intent is launched
 * and parseResult reads the reply.
 */
package app.resultcontracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContract

/**
 * [ActivityResultContract] to request multiple permissions.
 *
 * This contract returns a mapping of the requested permissions and whether or not the user allowed
 * them. If every requested permission is already granted, the result is returned synchronously
 * without launching a request.
 */
public class RequestMultiplePermissions :
    ActivityResultContract<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    public override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request is answered at once with an empty map, so no request is launched for
        // nothing.
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }
        // all() stops at the first permission not yet granted, so for CAMERA granted and
        // RECORD_AUDIO denied this is false.
        val permissionGranted = input.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        return if (permissionGranted) {
            val permissionMap = input.associate { permission -> permission to true }
            SynchronousResult(permissionMap)
        } else {
            // Null means at least one permission is missing, so the request intent has to be
            // launched.
            null
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled or failed result gives an empty map, not a map of denials.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
            ?: return emptyMap()
        // zip pairs the arrays by position and stops at the shorter one, so three names with two
        // codes give two entries; a repeated name keeps its last value through toMap.
        return if (permissions == null) emptyMap()
        else permissions.asList()
            .zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED })
            .toMap()
    }

    public companion object {
        private const val EXTRA_PERMISSIONS =
            "androidx.activity.result.contract.extra.PERMISSIONS"
        private const val EXTRA_PERMISSION_GRANT_RESULTS =
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        private const val ACTION_REQUEST_PERMISSIONS =
            "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"

        /**
         * Kept static so a request intent can be built without a contract instance.
         */
        public fun createIntent(input: Array<String>): Intent {
            return Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)
        }
    }
}
