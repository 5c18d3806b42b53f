package jp.welvimex.android.chogazo.core;

/**
 * Passes each progress report unchanged to the static PageLayout2.logProgress; keeps no state.
 */
public final class ProgressCallback implements ImageLayoutManager.ProgressListener {
    @Override
    public final void onProgress(int progress, int total) {
        PageLayout2.logProgress(progress, total);
    }
}
