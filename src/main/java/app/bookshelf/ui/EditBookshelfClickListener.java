/*
 * Forwards every click on the view it is attached to straight to
 * EditBookshelfActivity.handleClick, keeping no state.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.EditBookshelfActivity;

public final class EditBookshelfClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        EditBookshelfActivity.handleClick(view);
    }
}
