/*
 * Forwards each progress value for one book ID to BookFileDownloader2.reportProgress, which
 * records it in BookDownloadManager.
 */
package app.download;

import app.crypto.ProgressListener;

public final class DownloadProgressListener implements ProgressListener {

    public final String bookId;

    public DownloadProgressListener(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public final void onProgress(int i) {
        BookFileDownloader2.reportProgress(bookId, i);
    }
}
