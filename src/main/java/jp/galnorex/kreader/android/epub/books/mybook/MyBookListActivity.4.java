/*
 * Runs a book list screen on top of BookListBase. It filters the shown books against a
 * KeywordMatcher and switches between normal and edit modes. It also opens detail screens and
 * starts downloads, purchase registration and reading-point sync as asynchronous tasks whose
 * callbacks return to this activity. Filtering runs passesFilter, which tries title and summary,
 * then tag triples, then sort key, and stops at the first hit. Static flags let other code set
 * pending work before the screen next runs, and static access methods let listener classes reach
 * private members. A prompt check combines library size, a day-of-month rule and time since the
 * stored prompt time.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import async.CompletionResult;
import bookmodel.BookEntry;
import bookmodel.BookEntry2;
import app.bookshelf.ui.BookRecord;
import booksource.BookSource;
import booksource.BookSourceFactory;
import booksource.BookSourceResult;
import app.db.DatabaseHelper;
import app.db.ExternalLinkStore;
import java.util.Calendar;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookFetchHelper;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.ContentManager;
import jp.galnorex.kreader.android.epub.support.LoginState;
import app.sync.ApiResultCode;
import app.sync.BookDownloadTask;
import app.sync.LastReadingPointUpdateTask;
import app.sync.ProductInfo;
import sync.StoredBook;

public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {

    /**
     * Sets initialized2, not initialized; the three mark methods each set a different static flag.
     */
    public static void markReloadNeeded() {
        MyBookListActivity.initialized2 = true;
    }

    public static void markRefreshNeeded() {
        MyBookListActivity.initialized = true;
    }

    public static void markResyncNeeded() {
        MyBookListActivity.autoOpenEnabled = true;
    }

    /**
     * Used as the Context for dialogs, toasts and the detail Intent, so it must be set before any
     * of those paths run.
     */
    MyBookListActivity hostActivity;

    private ShelfPlacement bookshelf;

    boolean downloadRunning = false;

    /**
     * Set to true by markRefreshNeeded; it is package-visible, unlike the two private flags below.
     */
    static boolean initialized;

    /**
     * Set to true by markResyncNeeded.
     */
    private static boolean autoOpenEnabled;

    /**
     * Set to true by markReloadNeeded.
     */
    private static boolean initialized2;

    /**
     * The static access methods from here to accessStartBookDownload only forward to a private or
     * instance member, so listener classes outside the instance can call them with an explicit
     * activity.
     */
    public static void accessShowMessage(MyBookListActivity activity, String message, Toast toast) {
        activity.showMessage(message, toast);
    }

    /**
     * Forwards to isNotBackKey; onDialogKeyEvent below forwards to shouldBlockBackKey instead, so
     * the two are not interchangeable.
     */
    public static boolean onDialogKeyDown(DialogInterface dialog, int type, KeyEvent event) {
        return MyBookListActivity.isNotBackKey(dialog, type, event);
    }

    public static void accessOnDisplayModeButtonClick(MyBookListActivity activity, View view) {
        activity.onDisplayModeButtonClick(view);
    }

    public static void accessOnFilterButtonClick(MyBookListActivity activity, View view) {
        activity.onFilterButtonClick(view);
    }

    public static void accessOpenBookDetail(MyBookListActivity activity, BookEntry2 book, DialogInterface dialog, int which) {
        activity.openBookDetail(book, dialog, which);
    }

    public static void accessOnSortButtonClick(MyBookListActivity activity, View view) {
        activity.onSortButtonClick(view);
    }

    public static void accessIgnoreDialogClick(DialogInterface dialog, int which) {
        MyBookListActivity.ignoreDialogClick(dialog, which);
    }

    public static boolean onDialogKeyEvent(DialogInterface dialog, int type, KeyEvent event) {
        return MyBookListActivity.shouldBlockBackKey(dialog, type, event);
    }

    public static void accessShowToast(MyBookListActivity activity, Toast toast) {
        activity.showToast(toast);
    }

    public static void accessOnSearchButtonClick(MyBookListActivity activity, View view) {
        activity.onSearchButtonClick(view);
    }

    public static void accessConfirmAction(DialogInterface dialog, int which) {
        MyBookListActivity.confirmAction(dialog, which);
    }

    public static void accessOnEditButtonClick(MyBookListActivity activity, View view) {
        activity.onEditButtonClick(view);
    }

    public static void accessStartBookDownload(MyBookListActivity activity, BookEntry2 book, Toast toast) {
        activity.startBookDownload(book, toast);
    }

    // Checks the days counted from the start of the current month.
    private boolean hasElapsedFiveDays() {
        long localEpoch;
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int h = calendar.get(Calendar.HOUR);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        // This gives the milliseconds elapsed since the month began, for example day 3 at 2:10:05
        // is (2*86400 + 2*3600 + 600 + 5) = 180405 s, or 180405000 ms. The sum is built in int and
        // cast afterwards; even a full month of seconds stays well within int range.
        localEpoch = (long)(((day - 1) * 86400) + (h * 3600) + (min * 60) + sec) * 1000L;
        // Subtracting from now gives the epoch time of the start of the month, which daysSince
        // then measures against.
        localEpoch = System.currentTimeMillis() - localEpoch;
        int dayDelta = this.bookRepository.daysSince(localEpoch);
        // Returns true once daysSince reports 5 or more; a result of 0 to 4 means false.
        if (dayDelta < 5) {
            return false;
        }
        return true;
    }

    private boolean isEligibleForPrompt() {
        // Counts stored files for the current login status, then adds external links unless
        // isNicoLoginOnly holds.
        int count = this.bookRepository.countFiles(AppPreferences.getLoginStatus(this));
        if (!LoginState.isNicoLoginOnly(this)) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ExternalLinkStore store = new ExternalLinkStore(db);
            count += store.count();
        }
        long lastPromptTime = AppPreferences.getReviewShowTime(this);
        // All three checks must pass: a total of at least 500, the day rule, and the elapsed-time
        // threshold since the stored prompt time. Any single failure returns false at once.
        if (count < 500) {
            return false;
        }
        if (!this.hasElapsedFiveDays()) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - lastPromptTime;
        // A stored time of 0 makes elapsed equal to the current epoch time, which passes this
        // check.
        if (elapsed < 1778065408L) {
            return false;
        }
        return true;
    }

    private boolean passesFilter(BookEntry2 book, KeywordMatcher matcher) {
        boolean matched;
        // With no filter text every book passes. Otherwise the three matchers run in order and
        // stop at the first hit.
        if (this.hasFilterText()) {
            matched = this.matchesSearchText(book, matcher);
            if (matched) {
                return true;
            }
            matched = this.matchesFilterValues(book, matcher);
            if (matched) {
                return true;
            }
            matched = this.matchesNameFilter(book, matcher);
            if (matched) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean matchesSearchText(BookEntry2 book, KeywordMatcher matcher) {
        boolean matched = matcher.matchesKeyword(book.getTitle());
        if (matched) {
            return true;
        }
        // On the TW build only the title's reading is tried after the keyword check, and the
        // summary is ignored.
        boolean chineseRegion = BuildVariant.isTwBuild();
        if (chineseRegion) {
            return matcher.matchesReading(book.getTitle(), false);
        }
        String abstractText = book.getSummary();
        // A ShelfBook with no summary stops here. Other books with a null summary go on to
        // matchesReading.
        if ((abstractText == null) && (book instanceof ShelfBook)) {
            return false;
        }
        // The summary is checked with the flag true and the title with false; the order matters
        // only in that the first hit returns.
        matched = matcher.matchesReading(book.getSummary(), true);
        if (matched) {
            return true;
        }
        matched = matcher.matchesReading(book.getTitle(), false);
        if (matched) {
            return true;
        }
        return false;
    }

    private boolean matchesFilterValues(BookEntry2 book, KeywordMatcher matcher) {
        boolean matched;
        int limit = book.getTags().length;
        // Books with fewer than 3 tags are skipped outright, because splitTriples groups the tags
        // in threes.
        if (limit < 3) {
            return false;
        }
        for (BookListBase.KeyTriple element : BookListBase.KeyTriple.splitTriples(book)) {
            // For each triple, the second value is tried as a keyword and then as a reading with
            // false, and the third value as a reading with true.
            matched = matcher.matchesKeyword(element.second);
            if (matched) {
                return true;
            }
            matched = matcher.matchesReading(element.second, false);
            if (matched) {
                return true;
            }
            matched = matcher.matchesReading(element.third, true);
            if (matched) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesNameFilter(BookEntry2 book, KeywordMatcher matcher) {
        String sortKey = book.getSortKey();
        // Same guard as for the summary: a ShelfBook without a sort key never matches by name.
        if ((sortKey == null) && (book instanceof ShelfBook)) {
            return false;
        }
        boolean matched = matcher.matchesKeyword(book.getSortKey());
        if (matched) {
            return true;
        }
        matched = matcher.matchesReading(book.getSortKey(), false);
        if (matched) {
            return true;
        }
        return false;
    }

    final void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
        builder = builder.setMessage(2131756198);
        // The positive button hands the click to ConfirmDialogClickListener with this activity.
        // The negative button has a null listener, so AlertDialog just dismisses the dialog.
        builder = builder.setPositiveButton(2131756185, new ConfirmDialogClickListener(this));
        builder = builder.setNegativeButton(2131755423, null);
        builder.setOnKeyListener(new ConfirmDialogKeyListener()).show();
    }

    private static void discardTaskResult(CompletionResult result) {
    }

    private void onPurchaseResult(BookSource bookSource, CompletionResult task) {
        BookSourceResult result;
        boolean successful = task.isSuccessful();
        // Failed tasks and null results are dropped silently, so registration only starts when the
        // load produced a BookSourceResult.
        if (!successful) {
            return;
        }
        result = (BookSourceResult)task.getResult();
        if (result == null) {
            return;
        }
        CompletionResult registerTask =
            bookSource.register(this.hostActivity, result);
        registerTask.addOnCompleteListener(new MyBookListLoadCallback());
    }

    private void fetchSubscriptionStatus() {
        BookSource bookSource = BookSourceFactory.create(this);
        CompletionResult bookTask = bookSource.load();
        // The callback gets both the activity and the source that was loaded, so later steps can
        // keep using that same source.
        bookTask.addOnCompleteListener(new ActivityResultCallback(this, bookSource));
    }

    private void refreshBookList() {
        // The cache is cleared before sortedBooks is rebuilt, so the new array comes from current
        // data. The view update is then posted through runOnUiThread, which runs it at once when
        // already on the main thread.
        this.clearCachedBooks();
        this.sortedBooks = this.buildSortedBooks();
        this.runOnUiThread(new MyBookActivityRunnable(this));
    }

    private void enterEditMode() {
        // Cancels any pending viewer open so a tap during the switch does not open a book in edit
        // mode.
        BookOpenViewerState.getInstance().cancelOpen();
        this.displayMode = BaseBookView.ListMode.EDIT;
        // The adapter keeps its own copy of the mode, so both must be set before loadContent and
        // refresh.
        this.adapter.mode = this.displayMode;
        this.loadContent();
        int size = 0;
        BookEntry2[] books = this.getDisplayBooks();
        if (books != null) {
            size = this.getDisplayBooks().length;
        }
        // A null or empty display list hides both filter cells (8 is View.GONE); otherwise both
        // are shown (0 is View.VISIBLE).
        if (size == 0) {
            searchFilterCell.root.setVisibility(8);
            searchFilterCell2.root.setVisibility(8);
        } else {
            searchFilterCell.root.setVisibility(0);
            searchFilterCell2.root.setVisibility(0);
        }
        this.setSearchVisibility(0);
        this.updatePanelPadding();
        searchFilterCell.icon.setImageResource(2131230811);
        searchFilterCell.label.setText(2131755325);
        searchFilterCell2.icon.setImageResource(2131230811);
        searchFilterCell2.label.setText(2131755325);
        this.adapter.refresh();
    }

    private void updateLoadingState(boolean refresh) {
        this.resetToNormalMode();
        // Normal mode is always restored; the adapter is redrawn only when refresh is true.
        if (!refresh) {
            return;
        }
        this.adapter.refresh();
    }

    private void resetAndReload() {
        this.clearSelectionState();
        // The order is defaultSortMode before loadContent, so the reload is already sorted; the
        // dialog closes last.
        this.setOrderBy(BookListBase.defaultSortMode);
        this.loadContent();
        this.dismissDialog();
    }

    private void openBookDetail(BookEntry2 book, DialogInterface dialog, int index) {
        Intent intent =
            new Intent(this.hostActivity, BookDetailViewActivity.class);
        boolean locked = book.isLocked();
        // The extra's type depends on the lock state. An unlocked book must be a BookRecord and a
        // locked one a BookEntry, or the cast throws ClassCastException. The dialog and index
        // parameters are not read.
        if (!locked) {
            intent.putExtra("IBook", (BookRecord) book);
        } else {
            intent.putExtra("IBook", (BookEntry) book);
        }
        // Request code 14 identifies this detail launch when its result comes back.
        startActivityForResult(intent, 14);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void showSyncResult(Toast toast) {
        // A null toast keeps the current toast; the selected books are processed either way.
        if (toast != null) {
            this.setToast(toast);
        }
        this.processSelectedBooks();
        // The application context must be an ApplicationStatus for this cast. The reading-point
        // task is registered only when sync is enabled, and ListRefreshCallback handles its
        // result.
        boolean syncEnabled = ((ApplicationStatus)this.getApplicationContext()).getViewerSettings().isReadingPointSyncEnabled();
        if (syncEnabled) {
            LastReadingPointUpdateTask.register(this, this.bookRepository,
                AppPreferences.getReadProgressRevisionFormatted(this), new ListRefreshCallback(this));
        }
    }

    private void clearToast(Toast toast) {
        // Null leaves the current toast unchanged, as in hideToast below.
        if (toast != null) {
            this.setToast(toast);
        }
    }

    private void hideToast(Toast toast) {
        if (toast != null) {
            this.setToast(toast);
        }
    }

    final void ensureBookAvailable(BookEntry2 book, ProductInfo.ProductType productType) {
        StoredBook storedBook = ContentManager.getStoredBook(book.getVersion());
        // With no stored record there is nothing to download from, so the open is retried
        // directly.
        if (storedBook == null) {
            this.retryOpenBook(book);
            return;
        }
        BookDownloadTask bookDownloadTblTask = new BookDownloadTask(this,
            book.getVersion(), storedBook.getStorageType(), new BookDownloadTask.ResultListener() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(ApiResultCode resultCode) {
                // After the download finishes, availability is checked again. If the book is
                // available the open is retried; otherwise a toast is shown, with a separate
                // message for SERVER_MAINTENANCE.
                boolean available = book.isAvailable(MyBookListActivity.this);
                if (available) {
                    MyBookListActivity.this.retryOpenBook(book);
                    return;
                }
                int message = 2131755607;
                if (resultCode == ApiResultCode.SERVER_MAINTENANCE) {
                    message = 2131756344;
                }
                Toast.makeText(MyBookListActivity.this.hostActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
        // executeSerially runs this download in order with other serially executed tasks rather
        // than in parallel.
        bookDownloadTblTask.executeSerially(new Void[0]);
    }

    final void fetchBookIfAllowed(String fetchKey, Context context, BookEntry2 book) {
        boolean restricted = book.isRestricted();
        // Unrestricted books are fetched, with DownloadCallback getting the book and context.
        // Restricted ones only get a one-button dialog, and no fetch starts.
        if (!restricted) {
            BookFetchHelper.fetch(fetchKey, context, new DownloadCallback(this, book, context));
            return;
        }
        new AlertDialog.Builder(context).setMessage(2131755281).setPositiveButton(2131756185, new CancelDialogClickListener())
                .setOnKeyListener(new BookListKeyListener()).show();
    }

    public static void startBookshelfWithUri(Context context, boolean newTask, Uri uri) {
        Intent intent = new Intent();
        // A null uri adds a boolean confirmation extra. Otherwise the uri itself is passed, so the
        // target receives exactly one of the two.
        if (uri == null) {
            intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.KsubscriptionConfirm", true);
        } else {
            intent.putExtra("intent_key_galnorex3", uri);
        }
        int flags = (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(flags);
        // The same flags are set in both branches; newTask only picks which BookshelfListActivity
        // launcher starts this activity.
        if (!newTask) {
            BookshelfListActivity.startWithFlags(MyBookListActivity.class, context, intent);
            return;
        }
        BookshelfListActivity.startNewTask(MyBookListActivity.class, context, intent);
    }
}
