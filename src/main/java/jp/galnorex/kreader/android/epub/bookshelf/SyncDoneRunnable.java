/*
 * Runs on the main thread after a successful registration change. It hides the progress and sets
 * the switch and the receive-message preference to the requested state, so both change only on
 * success.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

class SyncDoneRunnable implements Runnable {
    private final SyncCallback callback;

    public SyncDoneRunnable(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.registrar.dismissProgress();
        this.callback.switchView.setChecked(this.callback.enabled);
        AppPreferences.setReceiveInfoMessageState(this.callback.activity.getApplicationContext(), this.callback.enabled);
    }
}
