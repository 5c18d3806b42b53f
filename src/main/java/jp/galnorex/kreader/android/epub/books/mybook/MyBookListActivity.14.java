/*
 * Opens books chosen from the list and refreshes their data from the server. openBook2 runs a book
 * through a chain of checks: shelf books go to an external app, active or pending downloads are
 * left alone, books not yet downloaded go through login and subscription prompts, and downloaded
 * books are fetched again or confirmed. retryOpenBook repeats the login and subscription steps
 * after showing a notice. Both pass handler2 to SubscriptionUtil.confirmEntry, and both end in
 * checkAndOpenBook once states update. ReservationInfo opens a book after the purchase options
 * close, and RefreshTask updates a list of books on a background thread before reloading the list.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import app.bookshelf.ui.BookInfoSource;
import bookinfo.RemoteBook;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.ConnectivityChecker;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {
    private static boolean autoOpenEnabled;
    public Handler handler2 = new Handler();
    private static BookTreeNode cachedBookListTree;
    MyBookListActivity hostActivity;

    /**
     * Every early return here ends the tap with nothing done, so the order of the checks decides
     * which case wins.
     */
    public void openBook2(BookInfoSource book) {
        if (book instanceof ShelfBook) {
            ShareHelper.openExternalApp(this, book);
            return;
        }
        // Locked books are looked up as samples, so a locked book with version v is checked with
        // isDownloaded(v, PRODUCT_SAMPLE_BOOK) and an unlocked one with PRODUCT_NORMAL_BOOK.
        ProductInfo.ProductType productType;
        if (book.isLocked()) {
            productType = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
        } else {
            productType = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        }
        // The pending check takes no product type, so a pending download of either kind for this
        // version blocks the tap.
        if (BookDownloadManager.isDownloadPending(book.getVersion())) {
            return;
        }
        if (BookDownloadManager.isDownloading(book.getVersion(), productType)) {
            return;
        }
        // In this branch expired books stop at once, and the login dialog takes priority unless
        // the book skips prompts. Only new books go through subscription entry; the others open
        // directly.
        if (!BookDownloadManager.isDownloaded(book.getVersion(), productType)) {
            if (book.isExpired()) {
                return;
            }
            AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(this, book);
            if (loginDialog != null && !book.skipsPrompt()) {
                loginDialog.show();
                return;
            }
            if (!book.isNew()) {
                checkAndOpenBook(book);
                return;
            }
            // Any LOGIN_FAILED result sends the user to login and any other result set refreshes
            // the data, while a state update always retries the open.
            SubscriptionUtil.confirmEntry(this, book.getVersion(), this.handler2, new CourseStatusManager.StatusListener() {
                @Override
                public void onResultsUpdated(HashMap results) {
                    if (new CourseStatusManager().anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                        AppInitializer.openLoginActivity(MyBookListActivity.this.hostActivity);
                    } else {
                        MyBookListActivity.this.refreshData();
                    }
                }

                @Override
                public void onStatesUpdated(HashMap states) {
                    MyBookListActivity.this.checkAndOpenBook(book);
                }
            });
            return;
        }
        // Already downloaded: fetch what is still missing when online
        if (book instanceof RemoteBook && ((RemoteBook) book).isDownloadRequired(this)
                && ConnectivityChecker.isConnected(this)) {
            ensureBookAvailable(book, productType);
            return;
        }
        // Downloaded books that need no fetch, or that need one while offline, reach these checks;
        // only unlocked, completed books with a connection get to confirmBookAction.
        if (book.isLocked()) {
            return;
        }
        if (!book.isCompleted()) {
            return;
        }
        if (!ConnectivityChecker.isConnected(this)) {
            return;
        }
        confirmBookAction(book.getVersion(), this, book);
    }

    /**
     * Unlike openBook2 this skips the download and expiry checks, and it builds the login dialog
     * from hostActivity instead of this activity.
     */
    public void retryOpenBook(BookInfoSource book) {
        Notifier.show(this, getText(2131755819), getClass().getName(), getText(2131755877));
        AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(this.hostActivity, book);
        if (loginDialog != null && !book.skipsPrompt()) {
            loginDialog.show();
            return;
        }
        if (!book.isNew()) {
            checkAndOpenBook(book);
            return;
        }
        SubscriptionUtil.confirmEntry(this, book.getVersion(), this.handler2, new CourseStatusManager.StatusListener() {
            @Override
            public void onResultsUpdated(HashMap results) {
                CourseStatusManager mgr = new CourseStatusManager();
                // All-NO_ENTRY is tested first, so only a set made entirely of NO_ENTRY requests a
                // refresh; a mix with any LOGIN_FAILED opens login, and any other mix calls
                // refreshData.
                if (mgr.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                    MyBookListActivity.this.onRefreshRequested(false);
                } else if (mgr.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                    AppInitializer.openLoginActivity(MyBookListActivity.this.hostActivity);
                } else {
                    MyBookListActivity.this.refreshData();
                }
            }

            @Override
            public void onStatesUpdated(HashMap states) {
                MyBookListActivity.this.checkAndOpenBook(book);
            }
        });
    }

    /**
     * Keeps a book and its viewReservation flag together so that both can reach
     * BookOpener.openBookSimple after the purchase options finish.
     */
    class ReservationInfo {
        private final BookInfoSource book;
        private final boolean viewReservation;

        public ReservationInfo(BookInfoSource book, boolean viewReservation2) {
            this.book = book;
            this.viewReservation = viewReservation2;
        }

        public BookInfoSource getBook() {
            return this.book;
        }

        public boolean isViewReservation2() {
            return this.viewReservation;
        }

        /**
         * The book opens only from onFinished, so nothing opens until showPurchaseOptions calls
         * the callback back.
         */
        public void showReservation() {
            KReaderLog.warn("*************** isViewReservation() : " + isViewReservation2());
            KreaderBaseActivity myBookListActivity = MyBookListActivity.this;
            myBookListActivity.showPurchaseOptions(myBookListActivity, this.book, new KreaderBaseActivity.ActionCallback() {
                @Override
                public void onFinished() {
                    new BookOpener(MyBookListActivity.this.hostActivity).openBookSimple(MyBookListActivity.this.itemDao, ReservationInfo.this.getBook(), ReservationInfo.this.isViewReservation2());
                }
            });
        }
    }

    /**
     * onPreExecute shows the progress dialog, and doInBackground and onPostExecute forward to
     * refreshBooks and finishRefresh through casts because AsyncTaskWrapper works on Object.
     */
    class RefreshTask extends AsyncTaskWrapper {
        private final List<? extends BookInfoSource> books;

        RefreshTask(List<? extends BookInfoSource> books2) {
            this.books = books2;
        }

        /**
         * An interrupt only shortens the 100 ms wait. Each book is updated with the application
         * context and itemDao, and an exception from one book is dropped so the remaining books
         * are still updated. The result is always null.
         */
        protected Void refreshBooks(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            Iterator<? extends BookInfoSource> it = this.books.iterator();
            while (it.hasNext()) {
                BookInfoSource book = it.next();
                try {
                    book.updateFromServer(MyBookListActivity.this.getApplicationContext(), MyBookListActivity.this.itemDao);
                } catch (Exception e2) {
                }
            }
            return null;
        }

        /**
         * The progress dialog is closed before the new dialog opens, and the list reloads at once
         * without waiting for the one-second thread.
         */
        protected void finishRefresh(Void result) {
            MyBookListActivity.this.dismissDialog();
            final CustomDialog serverFailureDialog = new CustomDialog.Builder(MyBookListActivity.this).setMessage(2131755432).build();
            serverFailureDialog.show();
            // Hide the message again after one second
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    serverFailureDialog.dismiss();
                }
            }.start();
            MyBookListActivity.this.reloadBookList();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return refreshBooks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishRefresh((Void) result);
        }

        @Override
        protected void onPreExecute() {
            MyBookListActivity.this.showProgressDialog();
        }
    }
}
