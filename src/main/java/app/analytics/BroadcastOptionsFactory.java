/*
 * Creates default BroadcastOptions through the platform's makeBasic factory.
 */
package app.analytics;

import android.app.BroadcastOptions;

public abstract class BroadcastOptionsFactory {
    public static BroadcastOptions createBasicBroadcastOptions() {
        return BroadcastOptions.makeBasic();
    }
}
