/*
 * Forwards the finish popup's three actions to FinishReadingActivity (restartReading, openNextBook
 * and addBookToShelf). Each call passes the same BookInfoSource, which is fixed when the listener
 * is built.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;

class ActionListener implements FinishPopup.PopupActions {
    final FinishReadingActivity activity;
    final BookInfoSource bookInfo;

    ActionListener(FinishReadingActivity activity, BookInfoSource bookInfo) {
        this.activity = activity;
        this.bookInfo = bookInfo;
    }

    @Override
    public void onRestart() {
        this.activity.restartReading(this.bookInfo);
    }

    @Override
    public void onNextBook() {
        this.activity.openNextBook(this.bookInfo);
    }

    @Override
    public void onBookshelf() {
        this.activity.addBookToShelf(this.bookInfo);
    }
}
