package jp.galnorex.kreader.android.epub.books;

import android.view.View;

/**
 * Forwards every click to BookListObserver.clearSecondDialogFor, passing along the owner it was
 * built with.
 */
public final class ClickDelegateListener implements View.OnClickListener
{
    public final NonDrmBookListFragment.BookListObserver owner;

    public ClickDelegateListener(NonDrmBookListFragment.BookListObserver owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
    	NonDrmBookListFragment.BookListObserver.clearSecondDialogFor(owner, view);
    }
}
