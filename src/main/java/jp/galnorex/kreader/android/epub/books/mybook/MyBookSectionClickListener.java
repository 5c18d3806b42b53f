package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import model.BookEntry2;

public final class MyBookSectionClickListener implements View.OnClickListener {
    public final BookEntry2 entry;
    public final MyBookItemView2 itemView;

    /**
     * The entry is fixed when built; clicks pass the view, that entry and the clicked view to
     * handleDetailClick.
     */
    public MyBookSectionClickListener(MyBookItemView2 relatedView, BookEntry2 data) {
        this.itemView = relatedView;
        this.entry = data;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        MyBookItemView2.handleDetailClick(this.itemView, this.entry, v);
    }
}
