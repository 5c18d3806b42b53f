package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class ConfirmCallback implements NetworkUtils.PermissionCallback {
    private final LoadBookCallback owner;
    private final BookInfoSource book;

    ConfirmCallback(LoadBookCallback owner, BookInfoSource book) {
        this.owner = owner;
        this.book = book;
    }

    @Override
    public void onGranted() {
        boolean forceReload = owner.forceReload;

        if (!forceReload) {
            owner.activity.openBooksFromList(owner.bookId);
        } else {
            owner.activity.adapter = owner.activity.new OpenBookTask(book, forceReload);
            owner.activity.adapter.start();
        }
    }
}
