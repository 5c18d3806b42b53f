/*
 * Runnable that calls the activity's static reload-after-add handler, so the reload can be
 * scheduled after an addition.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class ReloadAfterAddTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public ReloadAfterAddTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeReloadAfterAdd(this.activity);
    }
}
