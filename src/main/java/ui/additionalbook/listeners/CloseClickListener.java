/*
 * Routes a click on the close control to the activity's static close handler and passes along the
 * clicked view unchanged.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class CloseClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public CloseClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeOnCloseClick(this.activity, view);
    }
}
