/*
 * Wires feature switches to crash-reporting setup. registerReporters attaches one listener for
 * each report feature, and each listener calls a public init method with the new switch value.
 * Those methods forward to private initializers, which do nothing when the value is false. When
 * crash reporting turns on, it also starts the crash shield and enables debug flags, but only if
 * those features are on at that moment.
 */
package app.crash;

import app.library.index.ErrorReporter;
import app.listeners.FeatureManager;
import app.task.ElementOrdering;
import app.util.DebugFlags;
import core.BackgroundDao;
import items.CrashHandler;
import shield.CrashShield;

public final class CrashInitializer {
    public static final CrashInitializer INSTANCE = new CrashInitializer();

    private CrashInitializer() {
    }

    public static void initCore(boolean z) {
        initCrashReport(z);
    }

    public static void initLogging(boolean z) {
        initErrorReport(z);
    }

    public static void initNative(boolean z) {
        initAnrReport(z);
    }

    // Hooks the report switches up to their initializers once the core is ready.
    public static final void registerReporters() {
        // If the background store is not ready, no listener is attached, so later switch changes
        // reach none of the initializers here.
        if (!BackgroundDao.isReady()) {
            return;
        }
        FeatureManager.addListener(FeatureManager.Feature.CrashReport, new CrashReportListener());
        FeatureManager.addListener(FeatureManager.Feature.ErrorReport, new ErrorReportListener());
        FeatureManager.addListener(FeatureManager.Feature.AnrReport, new AnrReportListener());
    }

    private static final void initCrashReport(boolean z) {
        if (!z) {
            return;
        }
        CrashHandler.INSTANCE.install();
        // CrashShield and ThreadCheck are read once, when crash reporting turns on; this class
        // does not react to later changes to them.
        if (FeatureManager.isEnabled(FeatureManager.Feature.CrashShield)) {
            FinishReadingLoader.start();
            CrashShield.install();
        }
        if (FeatureManager.isEnabled(FeatureManager.Feature.ThreadCheck)) {
            DebugFlags.enable();
        }
    }

    private static final void initErrorReport(boolean z) {
        if (z) {
            ErrorReporter.start();
        }
    }

    private static final void initAnrReport(boolean z) {
        if (z) {
            ElementOrdering.start();
        }
    }
}
