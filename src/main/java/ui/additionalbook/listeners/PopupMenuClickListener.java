/*
 * Routes a click to the activity's static handler that shows the popup menu and passes along the
 * clicked view unchanged.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class PopupMenuClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public PopupMenuClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeShowPopupMenu(this.activity, view);
    }
}
