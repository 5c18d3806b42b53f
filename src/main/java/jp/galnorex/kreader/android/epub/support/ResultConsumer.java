/*
 * A Consumer that casts each accepted object to BookDownloadManager.ProgressListener and passes
 * it, with the stored max, to ProgressTracker.notifyMax.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int max;

    public ResultConsumer(int max) {
        this.max = max;
    }

    @Override
    public final void accept(Object obj) {
        BookDownloadManager.ProgressTracker.notifyMax(this.max, (BookDownloadManager.ProgressListener) obj);
    }
}
