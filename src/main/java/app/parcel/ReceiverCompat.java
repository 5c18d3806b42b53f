/*
 * Registers a broadcast receiver on every API level, passing an export flag only where the
 * three-argument overload is used.
 */
package app.parcel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ReceiverCompat extends androidx.core.content.ContextCompat {

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // Below API 33 the receiver is registered without flags.
        if (!SdkChecks.isAtLeastTiramisu()) {
            return context.registerReceiver(receiver, filter);
        }

        boolean exported = false;

        if (true == SdkChecks.isAtLeastTiramisu())
        {
            exported = true;

        }
        // On API 33 and above, exported is always true at this point, so the flag passed is
        // RECEIVER_EXPORTED.
        int flag = exported ? Context.RECEIVER_EXPORTED : 0;
        return context.registerReceiver(receiver, filter,
                flag);
    }
}
