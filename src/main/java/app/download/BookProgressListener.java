/*
 * Forwards copy progress for one book to BookFileDownloader.reportProgress, keyed by the book's
 * product id.
 */
package app.download;

import app.crypto.ProgressListener;
import app.sync.BookEntry;

public final class BookProgressListener implements ProgressListener {
    public final BookEntry book;

    public BookProgressListener(BookEntry entry) {
        book = entry;
    }

    @Override
    public final void onProgress(int progress) {
        BookFileDownloader.reportProgress(book, progress);
    }
}
