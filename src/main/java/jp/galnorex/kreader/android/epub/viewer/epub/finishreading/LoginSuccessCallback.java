/*
 * Serves as the action of the confirmation dialog shown by LoginCallback and passes the book to
 * presenter.onBookReadComplete.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;

import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class LoginSuccessCallback implements NetworkUtils.ActionCallback {

    final LoginCallback loginCallback;
    final BookInfoSource book;

    LoginSuccessCallback(LoginCallback loginCallback, BookInfoSource book) {
        this.loginCallback = loginCallback;
        this.book = book;
    }

    @Override
    public void onAction() {
        // The presenter and book id come from the originating LoginClickListener, while the book
        // was looked up before the dialog was shown.
        FinishReadingPresenter presenter = loginCallback.clickListener.presenter;
        String bookId = loginCallback.clickListener.bookId;
        presenter.onBookReadComplete(book, bookId);
    }

}
