/*
 * Runnable that calls the activity's static load-order handler, so the load can be posted to run
 * later.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class LoadOrderTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public LoadOrderTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeLoadOrder(this.activity);
    }
}
