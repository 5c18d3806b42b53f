/*
 * Turns BroadcastOptions into a Bundle through the platform's toBundle call, for APIs that take
 * options as a Bundle.
 */
package app.analytics;

import android.app.BroadcastOptions;
import android.os.Bundle;

public abstract class BroadcastOptionsBundle {
    public static Bundle optionsToBundle(BroadcastOptions broadcastOptions) {
        return broadcastOptions.toBundle();
    }
}
