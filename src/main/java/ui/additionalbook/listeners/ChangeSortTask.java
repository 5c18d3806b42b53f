/*
 * Runnable that applies one sort order, fixed at construction, to the activity when it runs, so
 * the change can be posted or deferred.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;

public final class ChangeSortTask implements Runnable {
    public final BookListBase.SortOrder item;
    public final AdditionalBookListActivity activity;

    public ChangeSortTask(AdditionalBookListActivity activity, BookListBase.SortOrder sortOrder) {
        this.activity = activity;
        // Captured once and final, so the order applied is the one chosen when the task was
        // created.
        this.item = sortOrder;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeChangeSort(this.activity, this.item);
    }
}
