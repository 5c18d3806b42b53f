/*
 * Adapts the sort dialog's selection callback to the activity. The chosen sort order goes straight
 * to the static sort-changed handler, with no filtering or copying.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.widget.BookSortDialog;

public final class ItemSelectionListener implements BookSortDialog.SortOrderListener {
    public final AdditionalBookListActivity activity;

    public ItemSelectionListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOrderSelected(BookListBase.SortOrder sortOrder) {
        AdditionalBookListActivity.invokeSortChanged(this.activity, sortOrder);
    }
}
