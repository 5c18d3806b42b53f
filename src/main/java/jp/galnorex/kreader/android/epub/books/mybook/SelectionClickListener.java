package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Forwards clicks to RadioClickListener.onDeleteClick with the owner captured at construction and
 * the clicked view.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final MyBookListActivity.RadioClickListener owner;

    public SelectionClickListener(MyBookListActivity.RadioClickListener radioClickListener) {
        this.owner = radioClickListener;
    }

    @Override
    public final void onClick(View view) {
        MyBookListActivity.RadioClickListener.onDeleteClick(this.owner, view);
    }
}
