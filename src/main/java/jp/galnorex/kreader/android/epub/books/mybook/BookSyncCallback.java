package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import service.PermissionChecker;

import java.util.HashMap;

class BookSyncCallback implements PermissionChecker.PermissionCallback {
    private final MyBookListActivity activity;
    private final BookInfoSource book;

    BookSyncCallback(MyBookListActivity activity, BookInfoSource book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onGranted(HashMap results) {
        boolean granted = new PermissionChecker().isGranted(results, PermissionChecker.PermissionType.STORAGE);
        if (!granted) {
            activity.showPermissionDenied();
            return;
        }

        activity.onFilterToggled(false);
    }

    @Override
    public void onDenied(HashMap results) {
        activity.downloadBook(book.getBookId(), true);
    }
}
