/*
 * Handles status the same way as LoginCallback, but is built directly from a presenter, book id
 * and status manager rather than through a click listener. On results, all NO_ENTRY calls the
 * presenter's no-entry callback, and otherwise any LOGIN_FAILED opens the login activity. On
 * states, a book found in the store leads to a confirmation dialog whose action calls
 * onBookReadComplete.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;
import app.subscription.CourseStatusManager;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class LoginCheckCallback implements CourseStatusManager.StatusListener {

    final FinishReadingPresenter presenter;
    final String bookId;
    final CourseStatusManager statusManager;

    LoginCheckCallback(FinishReadingPresenter presenter, String bookId, CourseStatusManager statusManager) {
        this.presenter = presenter;
        this.bookId = bookId;
        this.statusManager = statusManager;
    }

    @Override
    public void onResultsUpdated(HashMap resultMap) {
        boolean noEntry = statusManager.allResultsAre(resultMap, CourseStatusManager.EntryResult.NO_ENTRY);
        if (noEntry) {
            presenter.callback.onNoEntry();
        } else if (statusManager.anyResultIs(resultMap, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
            AppInitializer.startLoginActivity(presenter.activity);
        }

    }

    @Override
    public void onStatesUpdated(HashMap stateMap) {
        final BookInfoSource book = presenter.getBookStore().findBook(bookId);
        // If the book id is not in the store, no dialog is shown and nothing else happens.
        if (book == null) {
            return;
        }

        final String id = bookId;
        NetworkUtils.showConfirmDialog(
                presenter.activity,
                true,
                () -> presenter.onBookReadComplete(book, id));
    }

}
