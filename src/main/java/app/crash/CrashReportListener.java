/*
 * Passes each reported switch state on to CrashInitializer.initCore, which installs crash
 * handling.
 */
package app.crash;

import app.listeners.FeatureManager;

public final class CrashReportListener implements FeatureManager.Listener {
    @Override
    public final void onChanged(boolean enabled) {
        CrashInitializer.initCore(enabled);
    }
}
