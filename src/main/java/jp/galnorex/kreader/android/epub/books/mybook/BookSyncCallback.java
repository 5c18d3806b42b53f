package jp.galnorex.kreader.android.epub.books.mybook;

import model.Book;
import service.PermissionChecker;

import java.util.HashMap;

class BookSyncCallback implements PermissionChecker.PermissionCallback {
    private final MyBookListActivity activity;
    private final Book book;

    BookSyncCallback(MyBookListActivity activity, Book book) {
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
