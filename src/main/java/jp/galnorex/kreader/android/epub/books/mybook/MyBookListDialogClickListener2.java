package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

public final class MyBookListDialogClickListener2 implements DialogInterface.OnClickListener {
    public final MyBookListActivity activity;

    /**
     * Dialog and which index pass through unchanged; onPasswordDialogClick decides what each button
     * or item index means.
     */
    public MyBookListDialogClickListener2(MyBookListActivity executor) {
        this.activity = executor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MyBookListActivity.onPasswordDialogClick(this.activity, dialog, which);
    }
}
