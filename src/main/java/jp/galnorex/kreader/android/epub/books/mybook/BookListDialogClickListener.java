package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Forwards each dialog button click, with its button index, to
 * MyBookListActivity.forwardDialogCancel (opens the additional login) for the captured activity.
 */
public final class BookListDialogClickListener implements DialogInterface.OnClickListener {
    public final MyBookListActivity activity;

    public BookListDialogClickListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.forwardDialogCancel(this.activity, dialogInterface, i);
    }
}
