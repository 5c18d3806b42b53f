/*
 * Hands each dialog key event to the static MyBookListActivity.onDialogKeyDown. Its boolean result
 * is returned as this listener's result.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MyBookListKeyListener implements DialogInterface.OnKeyListener {
    public MyBookListKeyListener() {
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MyBookListActivity.onDialogKeyDown(dialog, keyCode, event);
    }
}
