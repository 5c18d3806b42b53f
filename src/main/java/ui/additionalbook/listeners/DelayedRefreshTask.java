/*
 * Runnable that calls the activity's static delayed-refresh handler; the delay comes from whoever
 * schedules it.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class DelayedRefreshTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public DelayedRefreshTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeDelayedRefresh(this.activity);
    }
}
