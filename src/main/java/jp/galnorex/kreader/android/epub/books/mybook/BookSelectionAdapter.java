package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.BookCheckTask;

/**
 * Adapts BookCheckTask's boolean result to MyBookItemView.dispatchSelectedIcon on the view captured at
 * construction.
 */
public final class BookSelectionAdapter implements BookCheckTask.BooleanCallback {
    public final MyBookItemView itemView;

    public BookSelectionAdapter(MyBookItemView myBookItemView) {
        this.itemView = myBookItemView;
    }

    @Override
    public final void onResult(boolean result) {
        MyBookItemView.dispatchSelectedIcon(this.itemView, result);
    }
}
