/*
 * Routes a click to the activity's static handler that shows the filter dialog and passes along
 * the clicked view.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class FilterDialogClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public FilterDialogClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeShowFilterDialog(this.activity, view);
    }
}
