package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Stateless; passes the dialog and the pressed button to MyBookListActivity.onDialogClick.
 */
public final class MyBookListDialogClickListener3 implements android.content.DialogInterface.OnClickListener {

    public MyBookListDialogClickListener3() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity.onDialogClick(dialog, which);
    }
}
