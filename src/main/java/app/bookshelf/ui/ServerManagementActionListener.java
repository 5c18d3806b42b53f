/*
 * Passes each click, together with the activity captured at construction, to the static
 * BookInfoServerManagementActivity.onCloseClicked handler; the listener holds no other state.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class ServerManagementActionListener implements View.OnClickListener {
    public final BookInfoServerManagementActivity activity;

    public ServerManagementActionListener(BookInfoServerManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BookInfoServerManagementActivity.onCloseClicked(this.activity, view);
    }
}
