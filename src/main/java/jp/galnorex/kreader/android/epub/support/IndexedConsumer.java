/*
 * Adapts BookDownloadManager.ProgressTracker.notifyProgress to a Consumer, so each progress
 * listener passed to accept is notified with the index fixed at construction.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Consumer;

public final class IndexedConsumer implements Consumer {

    public final int index;

    public IndexedConsumer(int index) {
        this.index = index;
    }

    @Override
    public final void accept(Object obj) {
        BookDownloadManager.ProgressTracker.notifyProgress(this.index, (BookDownloadManager.ProgressListener) obj);
    }
}
