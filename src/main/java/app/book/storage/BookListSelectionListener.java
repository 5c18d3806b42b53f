/*
 * Sort-order listener for OrderSortDialog that passes each selected BookSortManager.SortOrder,
 * with the activity it was built with, to NonDrmBookListActivity.applySortOrderStatic.
 */
package app.book.storage;

import jp.galnorex.kreader.android.epub.books.BookSortManager;
import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;
import jp.galnorex.kreader.android.epub.widget.OrderSortDialog;

public final class BookListSelectionListener implements OrderSortDialog.OrderListener {
    public final NonDrmBookListActivity activity;

    public BookListSelectionListener(NonDrmBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOrderSelected(BookSortManager.SortOrder order) {
        // The order is passed through unchanged; the listener does no filtering of its own.
        NonDrmBookListActivity.applySortOrderStatic(this.activity, order);
    }
}
