/*
 * Turns a popup's action callback into a call on ShortcutAdapter, passing along the book and view
 * holder captured when the listener was built.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;

/**
 * Passes the chosen menu action, together with its bound book and view holder, to
 * ShortcutAdapter.onActionSelected.
 */
public final class EventForwarder implements ItemActionPopup.ActionListener {
    public final ShortcutAdapter owner;
    public final MyBookListData book;
    public final ShortcutAdapter.ItemViewHolder listener;

    public EventForwarder(ShortcutAdapter owner, MyBookListData myBookListData, ShortcutAdapter.ItemViewHolder listener) {
        this.owner = owner;
        this.book = myBookListData;
        this.listener = listener;
    }

    @Override
    public final void onAction(ItemActionPopup.Action action) {
        // Goes through the static handler with all three captured values, so each popup selection
        // reaches the adapter for the book the popup was opened for.
        ShortcutAdapter.handleEditAction(owner, book, listener, action);
    }
}
