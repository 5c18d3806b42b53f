/*
 * Sends each dialog key event to BookListObserver.onKeyBackFor with the stored owner. The boolean
 * it returns decides whether the key counts as consumed.
 */
package jp.galnorex.kreader.android.epub.books;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class KeyDelegateListener implements DialogInterface.OnKeyListener
{
    public final BookListObserver owner;

    public KeyDelegateListener(BookListObserver owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        return BookListObserver.onKeyBackFor(owner, dialog, keyCode, event);
    }
}
