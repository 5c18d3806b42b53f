/*
 * Runnable that calls the activity's static update-counts handler whenever it runs, so the call
 * can be posted.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class UpdateCountsTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public UpdateCountsTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeUpdateCounts(this.activity);
    }
}
