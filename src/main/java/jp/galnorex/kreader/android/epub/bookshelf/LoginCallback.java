package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.subscription.CourseStatusManager;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

/**
 * Callback for the course status check made before opening a book.
 *
 * @see CourseStatusManager.StatusListener
 */
class LoginCallback implements CourseStatusManager.StatusListener {
    final BookInfoSource book;           // The initial book object
    final BookshelfBookOpenHandler handler;   // The handler for opening the book
    final BookInfoSource target;         // The target book object

    LoginCallback(BookshelfBookOpenHandler owner,
                  BookInfoSource books2,
                  BookInfoSource target) {
        this.handler = owner;
        this.book = books2;
        this.target = target;
    }

    @Override
    public void onResultsUpdated(HashMap resultsMap) {
        // A single LOGIN_FAILED entry anywhere in the results sends the user to login instead of
        // refreshing.
        boolean loginFailed = new CourseStatusManager().anyResultIs(resultsMap, CourseStatusManager.EntryResult.LOGIN_FAILED);
        if (!loginFailed) {
            // Refresh the view only while the network is available
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(this.handler.activity);
            if (networkAvailable) {
                this.handler.activity.refreshView();
            }
            return;
        }
        // Login failed, open the login activity
        AppInitializer.startLoginActivity(this.handler.activity);
    }

    @Override
    public void onStatesUpdated(HashMap statesMap) {
        // Find the updated book information from the repository
        BookInfoSource updatedBook = this.handler.activity.bookRepository.findBook(this.book.getVersion());
        // Title and thumbnail URL are copied to the target before it is opened.
        this.target.setTitle2(updatedBook.getTitle());
        this.target.setStoreId(updatedBook.getThumbnailUrl());
        // Becomes -1 when the target is not in the handler's book list.
        this.book.setPosition(this.handler.books.indexOf(this.target));
        this.handler.activity.openBook(updatedBook);
    }
}
