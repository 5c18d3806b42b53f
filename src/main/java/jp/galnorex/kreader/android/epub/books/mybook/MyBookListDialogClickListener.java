/*
 * Dialog click listener bound to one MyBookListActivity. Each click, with its dialog and button
 * index, is relayed to the static MyBookListActivity.relayDialogClick for that activity.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

public final class MyBookListDialogClickListener implements DialogInterface.OnClickListener {
    public final MyBookListActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.relayDialogClick(this.activity, dialogInterface, i);
    }

    public MyBookListDialogClickListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }
}
