/*
 * Passes each reported switch state on to CrashInitializer.initNative, which starts the ANR
 * watcher.
 */
package app.crash;

import app.listeners.FeatureManager;

public final class AnrReportListener implements FeatureManager.Listener {
    @Override
    public final void onChanged(boolean enabled) {
        CrashInitializer.initNative(enabled);
    }
}
