/*
 * Bookshelf result callback that captures a ShelfCallback, a Context and a book list, then
 * forwards each result with them to ShelfCallback.forwardFetchResult; the Context stays referenced
 * for as long as this object lives.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.content.Context;

import java.util.List;

public final class SaveCallback implements BookshelfAddController.ResultCallback {
    public final ShelfCallback shelfCallback;
    public final Context context;
    public final List books;

    public SaveCallback(ShelfCallback shelfCallback, Context context, List books) {
        this.shelfCallback = shelfCallback;
        this.context = context;
        this.books = books;
    }

    @Override
    public final void onResult(BookshelfAddController.ShelfResult result) {
        ShelfCallback.forwardFetchResult(this.shelfCallback, this.context, this.books, result);
    }
}
