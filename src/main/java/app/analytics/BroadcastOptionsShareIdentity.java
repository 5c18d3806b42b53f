/*
 * Sets whether a broadcast shares the sender's identity with its receivers, and returns the
 * options object the platform call gives back.
 */
package app.analytics;

import android.app.BroadcastOptions;

public abstract class BroadcastOptionsShareIdentity {
    public static BroadcastOptions setShareIdentityEnabled(BroadcastOptions broadcastOptions, boolean z) {
        return broadcastOptions.setShareIdentityEnabled(z);
    }
}
