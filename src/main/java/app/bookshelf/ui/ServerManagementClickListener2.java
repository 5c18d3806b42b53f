/*
 * Forwards each click to the activity's static onReservationSettingsClick, passing the activity
 * held at construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class ServerManagementClickListener2 implements View.OnClickListener {
    /**
     * Fixed at construction and passed on every click.
     */
    public final BookInfoServerManagementActivity activity;

    public ServerManagementClickListener2(BookInfoServerManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BookInfoServerManagementActivity.onReservationSettingsClick(this.activity, view);
    }
}
