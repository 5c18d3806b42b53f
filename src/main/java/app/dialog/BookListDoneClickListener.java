/*
 * Forwards a View click to the book list display sheet's static done handler, with the sheet
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class BookListDoneClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet target;

    public BookListDoneClickListener(jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet obj) {
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet.handleDoneClick(target, view);
    }
}
