/*
 * Routes a click to the activity's static handler that shows the sort dialog and passes along the
 * clicked view.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class SortDialogClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public SortDialogClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeShowSortDialog(this.activity, view);
    }
}
