/*
 * Routes a view click to the activity's general static click handler and passes along the clicked
 * view unchanged.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public ViewClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeOnClick(this.activity, view);
    }
}
