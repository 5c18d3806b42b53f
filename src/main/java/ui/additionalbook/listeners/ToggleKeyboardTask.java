/*
 * Runnable that calls the activity's static keyboard-toggle handler, so the toggle can be posted
 * to run after other UI work.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class ToggleKeyboardTask implements Runnable {
    public final AdditionalBookListActivity activity;

    public ToggleKeyboardTask(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdditionalBookListActivity.invokeToggleKeyboard(this.activity);
    }
}
