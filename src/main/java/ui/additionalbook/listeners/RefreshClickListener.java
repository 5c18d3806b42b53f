/*
 * Routes a click on the refresh control to the activity's static refresh handler and passes along
 * the clicked view.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class RefreshClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public RefreshClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeOnRefresh(this.activity, view);
    }
}
