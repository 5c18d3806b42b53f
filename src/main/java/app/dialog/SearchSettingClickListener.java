/*
 * Click listener bound to one BookListDialog; each click forwards that dialog and the clicked view
 * to BookListDialog.handleCloseClicked.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.BookListDialog;

public final class SearchSettingClickListener implements android.view.View.OnClickListener {
    public final BookListDialog setting;

    public SearchSettingClickListener(BookListDialog setting) {
        this.setting = setting;
    }

    @Override
    public final void onClick(View view) {
        BookListDialog.handleCloseClicked(this.setting, view);
    }
}
