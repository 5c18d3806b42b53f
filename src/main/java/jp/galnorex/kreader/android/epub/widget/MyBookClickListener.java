/*
 * Click listener that holds an adapter, a book and its row holder, all fixed at construction. It
 * forwards each click, with those three values and the clicked view, to
 * ShortcutAdapter.onPinClick.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;

public final class MyBookClickListener implements View.OnClickListener {
    public final ShortcutAdapter adapter;
    public final MyBookListData book;
    public final ShortcutAdapter.ItemViewHolder viewHolder;

    public MyBookClickListener(ShortcutAdapter adapter, MyBookListData book, ShortcutAdapter.ItemViewHolder viewHolder) {
        this.adapter = adapter;
        this.book = book;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onClick(View view) {
        ShortcutAdapter.onPinClick(adapter, book, viewHolder, view);
    }
}
