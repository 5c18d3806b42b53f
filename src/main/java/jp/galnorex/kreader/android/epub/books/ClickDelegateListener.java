/*
 * Sends every click to BookListObserver.clearSecondDialogFor, together with the view and the owner
 * fixed at construction.
 */
package jp.galnorex.kreader.android.epub.books;

import android.view.View;

public final class ClickDelegateListener implements View.OnClickListener
{
    public final BookListObserver owner;

    public ClickDelegateListener(BookListObserver owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
    	BookListObserver.clearSecondDialogFor(owner, view);
    }
}
