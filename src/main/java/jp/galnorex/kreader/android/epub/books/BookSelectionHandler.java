/*
 * From a selection of books, this collects the versions of unavailable non-shelf books and a
 * deduplicated list of Long ids taken from timestamps and chapter versions. It cleans up the
 * unavailable books, then restarts loader 2 so that BookSelectionLoaderCallbacks can sync the
 * selection. canHandle stores the loaded flag that those callbacks later read and set.
 */
package jp.galnorex.kreader.android.epub.books;

import android.content.Context;
import androidx.loader.app.LoaderManager;

import app.db.BookDatabase;
import app.db.BookshelfStore2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;

import app.bookshelf.ui.BookInfoSource;

class BookSelectionHandler implements BookListActivity.ActionHandler {
    final BookListActivity activity;
    /**
     * Set by canHandle and set to true by the loader callbacks after a successful sync. The
     * callbacks read it to choose between refreshData and refreshAdapter.
     */
    boolean loaded;

    BookSelectionHandler(BookListActivity activity) {
        this.activity = activity;
        loaded = false;
    }

    @Override
    public boolean canHandle(boolean loaded) {
        // Always returns true; the argument is only stored for the later callbacks.
        this.loaded = loaded;
        return true;
    }

    @Override
    public void handle(Context context, BookshelfStore2 store, List books) {
        List unavailableIds = new ArrayList();
        List ids = new ArrayList();
        Iterator iterator = books.iterator();
        while (iterator.hasNext()) {
            BookInfoSource book = (BookInfoSource) iterator.next();

            boolean available = book.isAvailable(activity);
            // Shelf books are never cleaned up here, even when unavailable.
            if (!available && !(book instanceof ShelfBook)) {
                unavailableIds.add(book.getVersion());
            }

            // Timestamps equal to BookshelfStore2.MINUS_ONE are left out of ids.
            if (!BookshelfStore2.MINUS_ONE.equals(book.getTimestamp())
                    && !ids.contains(book.getTimestamp())) {
                ids.add(Long.valueOf(book.getTimestamp()));
            }

            // Chapter versions are gathered only when the store is a BookDatabase; other stores
            // contribute timestamps alone.
            if (!(store instanceof BookDatabase)) {
                continue;
            }

            List chapters = book.getChapters();
            // A null chapter list is treated as an empty array.
            String[] chapterVersions = chapters != null
                    ? (String[]) chapters.toArray(new String[0])
                    : new String[0];

            for (int index = 0; index < chapterVersions.length; index++) {
                String version = chapterVersions[index];
                // Each chapter version must parse as a long, or Long.parseLong throws
                // NumberFormatException and handle stops before the loader starts.
                if (!ids.contains(Long.parseLong(version))) {
                    ids.add(Long.valueOf(Long.parseLong(version)));
                }
            }
        }

        // cleanupIncompleteBooks is called only when at least one book was unavailable.
        if (!unavailableIds.isEmpty()) {
            EpubDownloadHelper.cleanupIncompleteBooks(activity, (String[]) unavailableIds.toArray(new String[0]));
        }

        // restartLoader replaces any existing loader 2 with one for this selection; forceLoad
        // makes it load rather than deliver an earlier result.
        LoaderManager.getInstance(activity).restartLoader(2, null,
                new BookSelectionLoaderCallbacks(this, books, store, ids)).forceLoad();
    }
}
