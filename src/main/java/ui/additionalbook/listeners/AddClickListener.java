/*
 * Routes a click on a view to the activity's static add-click handler and passes along the clicked
 * view unchanged.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class AddClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public AddClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeOnAddClick(this.activity, view);
    }
}
