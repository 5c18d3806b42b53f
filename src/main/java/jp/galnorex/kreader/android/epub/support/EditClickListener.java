package jp.galnorex.kreader.android.epub.support;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookDownloader;

/**
 * Runs one BookImporter.callDownloadBookOnUi call with the importer, book and listener given at
 * construction, on the thread that runs it.
 */
public final class EditClickListener implements Runnable {
    public final BookImporter importer;
    public final BookInfoSource book;
    public final BookDownloader.DownloadListener listener;

    public EditClickListener(BookImporter importer, BookInfoSource book, BookDownloader.DownloadListener listener) {
        this.importer = importer;
        this.book = book;
        this.listener = listener;
    }

    @Override
    public final void run() {
        BookImporter.callDownloadBookOnUi(this.importer, this.book, this.listener);
    }
}
