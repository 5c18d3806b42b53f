package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;

/**
 * Passes the chosen menu action, together with its bound book and view holder, to
 * BookListAdapter.onActionSelected.
 */
public final class EventForwarder implements ActionMenu.ActionListener {
    public final BookListAdapter owner;
    public final MyBookListData book;
    public final BookListAdapter.ItemViewHolder listener;

    public EventForwarder(BookListAdapter owner, MyBookListData myBookListData, BookListAdapter.ItemViewHolder listener) {
        this.owner = owner;
        this.book = myBookListData;
        this.listener = listener;
    }

    @Override
    public final void onEvent(ActionMenu.Action action) {
        BookListAdapter.onActionSelected(owner, book, listener, action);
    }
}
