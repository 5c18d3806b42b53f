/*
 * Runnable that calls the activity's static refresh-order handler, so the call can be posted to
 * run later.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class RefreshOrderTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public RefreshOrderTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeRefreshOrder(this.activity);
    }
}
