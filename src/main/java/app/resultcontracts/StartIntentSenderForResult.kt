/*
 * Wraps an IntentSenderRequest in an intent with a fixed action, and returns the raw result code
 * and data unchanged as an ActivityResult.
 */
package app.resultcontracts

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

/**
 * [ActivityResultContract] to start an intent sender for result, described by an
 * [IntentSenderRequest].
 */
public class StartIntentSenderForResult : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
    /**
     * The request is carried as a Parcelable extra, and the action string marks this as an
     * intent-sender launch instead of a normal activity start.
     */
    override fun createIntent(context: Context, input: IntentSenderRequest): Intent {
        return Intent(ACTION_INTENT_SENDER_REQUEST)
            .putExtra(EXTRA_INTENT_SENDER_REQUEST, input)
    }

    /**
     * The result code is not interpreted, so the caller must check for cancellation.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    public companion object {
        private const val ACTION_INTENT_SENDER_REQUEST =
            "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
        private const val EXTRA_INTENT_SENDER_REQUEST =
            "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    }
}
