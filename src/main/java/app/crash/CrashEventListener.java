/*
 * Passes every event delivered for the stored download item to FinishReadingLoader.handle. The
 * item is fixed when the listener is built.
 */
package app.crash;

import core.Event;
import core.Observable2;

public final class CrashEventListener implements Observable2.ItemResultListener {
    public final DownloadItem target;

    public CrashEventListener(DownloadItem target) {
        this.target = target;
    }

    @Override
    public final void onResult(Event event) {
        FinishReadingLoader.handle(this.target, event);
    }
}
