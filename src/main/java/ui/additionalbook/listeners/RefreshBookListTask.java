/*
 * Runnable that calls the activity's static book-list refresh handler whenever it runs, so the
 * refresh can be posted or repeated.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class RefreshBookListTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public RefreshBookListTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeRefreshBookList(this.activity);
    }
}
