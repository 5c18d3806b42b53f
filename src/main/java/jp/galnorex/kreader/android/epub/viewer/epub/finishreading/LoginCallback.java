/*
 * Reacts to the course entry status updates requested by LoginClickListener, reading the presenter
 * and book id through that listener. Result updates lead either to the no-entry callback or to the
 * login activity. State updates look up the book and show a confirmation dialog whose action,
 * LoginSuccessCallback, calls onBookReadComplete.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;
import app.subscription.CourseStatusManager;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class LoginCallback implements CourseStatusManager.StatusListener {

    final LoginClickListener clickListener;

    LoginCallback(LoginClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResultsUpdated(HashMap resultMap) {
        CourseStatusManager statusManager = new CourseStatusManager();
        boolean noEntry = statusManager.allResultsAre(resultMap, CourseStatusManager.EntryResult.NO_ENTRY);
        // The all-NO_ENTRY check runs first, so the login activity opens only when not every
        // result is NO_ENTRY and at least one is LOGIN_FAILED. In any other case nothing happens.
        if (noEntry) {
            clickListener.presenter.callback.onNoEntry();
        } else if (statusManager.anyResultIs(resultMap, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
            AppInitializer.startLoginActivity(clickListener.presenter.activity);
        }
    }

    @Override
    public void onStatesUpdated(HashMap stateMap) {
        final BookInfoSource book = clickListener.presenter.getBookStore().findBook(clickListener.bookId);
        // An unknown book id ends the handling with no dialog.
        if (book == null) {
            return;
        }

        NetworkUtils.showConfirmDialog(
                clickListener.presenter.activity,
                true,
                new LoginSuccessCallback(this, book));
    }

}
