package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.BookCheckTask;

public final class MyBookSectionSyncCallback implements BookCheckTask.BooleanCallback {
    public final MyBookItemView2 itemView;

    public MyBookSectionSyncCallback(MyBookItemView2 relatedView) {
        this.itemView = relatedView;
    }

    @Override
    public final void onResult(boolean isVisible) {
        MyBookItemView2.handleDownloadVisibility(this.itemView, isVisible);
    }
}
