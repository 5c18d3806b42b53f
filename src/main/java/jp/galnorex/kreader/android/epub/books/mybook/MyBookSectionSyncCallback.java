package jp.galnorex.kreader.android.epub.books.mybook;

import selection.BookSelection;

public final class MyBookSectionSyncCallback implements BookSelection.BookSelectionListener {
    public final MyBookItemView2 itemView;

    public MyBookSectionSyncCallback(MyBookItemView2 relatedView) {
        this.itemView = relatedView;
    }

    @Override
    public final void onResult(boolean isVisible) {
        MyBookItemView2.handleDownloadVisibility(this.itemView, isVisible);
    }
}
