/*
 * Forwards a View click to the book list display sheet's static toggle handler, passing the sheet
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class BookListToggleClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet target;

    public BookListToggleClickListener(jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet obj) {
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet.handleToggleClick(target, view);
    }
}
