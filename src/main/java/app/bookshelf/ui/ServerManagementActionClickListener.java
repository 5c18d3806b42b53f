/*
 * Forwards each click to the activity's static onDownloadSettingsClick, passing the activity held
 * at construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class ServerManagementActionClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and passed on every click.
     */
    public final BookInfoServerManagementActivity activity;

    public ServerManagementActionClickListener(BookInfoServerManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BookInfoServerManagementActivity.onDownloadSettingsClick(this.activity, view);
    }
}
