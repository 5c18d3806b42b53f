package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

public final class MyBookSectionHeaderClickListener implements View.OnClickListener {
    public final MyBookItemView2 itemView;

    /**
     * Only the view is kept; handleHeaderClick gets no entry, so row data comes from the view.
     */
    public MyBookSectionHeaderClickListener(MyBookItemView2 relatedView) {
        this.itemView = relatedView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        MyBookItemView2.handleHeaderClick(this.itemView, v);
    }
}
