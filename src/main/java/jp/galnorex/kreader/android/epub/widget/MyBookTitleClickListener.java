/*
 * Click listener that holds an adapter, a title, a book and its row holder, all fixed at
 * construction. It forwards each click, with all four values and the clicked view, to
 * ShortcutAdapter.onEditClick.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;

public final class MyBookTitleClickListener implements View.OnClickListener {
    public final ShortcutAdapter adapter;
    /**
     * Passed unchanged to onEditClick along with the book.
     */
    public final String title;
    public final MyBookListData book;
    public final ShortcutAdapter.ItemViewHolder viewHolder;

    public MyBookTitleClickListener(
            ShortcutAdapter adapter, String title, MyBookListData book, ShortcutAdapter.ItemViewHolder viewHolder) {
        this.adapter = adapter;
        this.title = title;
        this.book = book;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onClick(View view) {
        ShortcutAdapter.onEditClick(adapter, title, book, viewHolder, view);
    }
}
