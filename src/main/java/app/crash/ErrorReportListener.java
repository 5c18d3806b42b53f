/*
 * Passes each reported switch state on to CrashInitializer.initLogging, which starts error
 * reporting.
 */
package app.crash;

import app.listeners.FeatureManager;

public final class ErrorReportListener implements FeatureManager.Listener {
    @Override
    public final void onChanged(boolean enabled) {
        CrashInitializer.initLogging(enabled);
    }
}
