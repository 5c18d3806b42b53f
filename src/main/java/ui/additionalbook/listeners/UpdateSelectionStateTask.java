/*
 * Runnable that calls the activity's static selection-state update handler, so the update can be
 * posted to run later.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class UpdateSelectionStateTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public UpdateSelectionStateTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeUpdateSelectionState(this.activity);
    }
}
