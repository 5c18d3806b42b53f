/*
 * Routes a click to the activity's static handler that shows the overflow menu and passes along
 * the clicked view as its anchor argument.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class OverflowMenuClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public OverflowMenuClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeShowOverflowMenu(this.activity, view);
    }
}
