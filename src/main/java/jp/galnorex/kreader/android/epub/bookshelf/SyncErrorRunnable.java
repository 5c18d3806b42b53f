package jp.galnorex.kreader.android.epub.bookshelf;

/**
 * Runs on the main thread after registration failed. It closes the progress and puts the switch
 * back to the state it had before the request; the stored preference is left as it was.
 */
class SyncErrorRunnable implements Runnable {
    private final SyncCallback callback;

    public SyncErrorRunnable(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.registrar.dismissProgress();
        this.callback.switchView.setChecked(!this.callback.enabled);
    }
}
