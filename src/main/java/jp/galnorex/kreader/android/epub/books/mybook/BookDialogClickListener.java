package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

import model.BookEntry2;

/**
 * Ties one book entry to a dialog, so the chosen button index and that entry both reach
 * MyBookListActivity.handleOpenBook.
 */
public final class BookDialogClickListener implements DialogInterface.OnClickListener {
    public final MyBookListActivity activity;
    public final BookEntry2 bookEntry;

    public BookDialogClickListener(MyBookListActivity myBookListActivity, BookEntry2 bookEntry) {
        this.activity = myBookListActivity;
        this.bookEntry = bookEntry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.handleOpenBook(this.activity, this.bookEntry, dialogInterface, i);
    }
}
