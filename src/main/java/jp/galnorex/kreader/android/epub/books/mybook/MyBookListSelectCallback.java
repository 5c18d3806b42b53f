/*
 * Sort-order listener for BookSortDialog; the chosen BookListBase.SortOrder is passed to
 * MyBookListActivity.handleBookResult along with the activity captured at construction.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.widget.BookSortDialog;

public final class MyBookListSelectCallback implements BookSortDialog.SortOrderListener {
    public final MyBookListActivity activity;

    @Override
    public final void onOrderSelected(BookListBase.SortOrder sortOrder) {
        MyBookListActivity.handleBookResult(this.activity, sortOrder);
    }

    public MyBookListSelectCallback(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }
}
