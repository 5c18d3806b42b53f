package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

import app.bookshelf.ui.BookInfoSource;

/**
 * Ties one book entry to a dialog, so the chosen button index and that entry both reach
 * MyBookListActivity.accessOpenBookDetail.
 */
public final class BookDialogClickListener implements DialogInterface.OnClickListener {
    public final MyBookListActivity activity;
    public final BookInfoSource bookEntry;

    public BookDialogClickListener(MyBookListActivity myBookListActivity, BookInfoSource bookEntry) {
        this.activity = myBookListActivity;
        this.bookEntry = bookEntry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.accessOpenBookDetail(this.activity, this.bookEntry, dialogInterface, i);
    }
}
