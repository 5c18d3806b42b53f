/*
 * Routes a view click to the activity's static click-action handler and passes along the clicked
 * view unchanged.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class ClickActionListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public ClickActionListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeClickAction(this.activity, view);
    }
}
