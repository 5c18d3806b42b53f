package jp.galnorex.kreader.android.epub.books;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.RatingDao;
import app.db.SkinDao2;

import app.dialog.DialogUtils;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;

import app.license.EpubContent;

import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;

import app.sync.BackgroundSyncTask;
import app.sync.BookEntry;
import app.sync.DownloadBookTask;
import app.sync.HoldTerminalTask;
import app.sync.ProductInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import androidx.core.content.ContextCompat;
import java.util.HashMap;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginHelper;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookOpenHelper;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import jp.galnorex.kreader.android.epub.widget.DialogHelper;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import org.json.JSONObject;

/**
 * Detail screen for one book. The public static fields are set from outside this instance and read
 * once in onResume, which then clears isLoaded and currentFilePath.
 */
public class BookDetailViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback {

    public static BookshelfStore2 currentBookShelf;

    // 画面更新フラグ
    private static boolean refreshPending;

    public static boolean isLoaded;

    public static boolean isFromMyBooks;

    public static String currentFilePath;

    public static boolean fromLink;

    public static BookInfoSource currentBook;

    // DB
    private SQLiteDatabase database;

    private BookDatabase bookStore;

    private RatingDao downloadManager;

    private SkinDao2 skinStore;

    private BookshelfDao2 shelfStore;

    // 書誌情報
    private BookInfoSource book;

    private String bookId;

    private WaitDialog mProgressDialog;

    private ProductInfo.ProductType accessInfo;

    boolean clickLocked = false;

    private boolean normalBook = false;

    private boolean sampleBook = false;

    private boolean newBook = false;

    private boolean syncStarted = false;

    private DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);

    /**
     * 書籍と付随フラグを保持し、書籍を開く.
     */
    private class PendingBookOpen {
        private final BookInfoSource book;
        private final boolean reopen;

        PendingBookOpen(BookInfoSource book, boolean reopen) {
            this.book = book;
            this.reopen = reopen;
        }

        public BookInfoSource getBook() {
            return book;
        }

        public boolean isReopen() {
            return reopen;
        }

        /**
         * Reads the activity's bookStore when run, not when the object is created, so it uses
         * whatever store onCreate assigned.
         */
        public void run() {
            new BookOpenHelper(BookDetailViewActivity.this)
                    .openBook(BookDetailViewActivity.this.bookStore, getBook(), isReopen());
        }
    }

    /**
     * onCreate
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_detail);

        database = new DatabaseHelper(this).getWritableDatabase();
        downloadManager = new RatingDao(database);

        skinStore = new SkinDao2(database);
        shelfStore = new BookshelfDao2(database);

        Intent bookIntent = getIntent();
        // The "IBook" extra must be present, because getVersion is called on it right away. Its
        // version string is used as the key for downloads, ratings and sharing.
        book = (BookInfoSource) bookIntent.getSerializableExtra("IBook");
        bookId = book.getVersion();

        // A locked book is treated as a sample. Otherwise it counts as new or normal, and both of
        // those use PRODUCT_NORMAL_BOOK for download lookups.
        if (book.isLocked()) {
            // sample版の場合
            this.sampleBook = true;
            accessInfo = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
            bookStore = new BookDatabase(this, database);
        } else {
            // 通常の場合
            if (book.isNew()) {
                this.newBook = true;
            } else {
                this.normalBook = true;
            }
            accessInfo = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            bookStore = new BookDatabase(this, database);
        }

        int currentMode = LayoutModes.getLayoutMode(this);

        // A layout mode of -1 runs the background sync first and starts HoldTerminalTask only when
        // that finishes. Any other mode starts HoldTerminalTask directly.
        if (-1 == currentMode) {
            BackgroundSyncTask.start(getApplicationContext(), new BackgroundSyncTask.SimpleCallback() {
                @Override
                public void onDone() {
                    HoldTerminalTask.start(getApplicationContext(), new HoldTerminalTask.CompletionListener() {
                        @Override
                        public void onComplete() {
                        }
                    });
                }
            });
        } else {
            HoldTerminalTask.start(getApplicationContext(), new HoldTerminalTask.CompletionListener() {
                @Override
                public void onComplete() {
                }
            });
        }
        // Set as soon as the tasks are started, not when they complete.
        syncStarted = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only dismiss when a progress dialog was actually created.
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    /**
     * ダウンロードボタンを押下した時の制御.
     * @param v v
     */
    public void onDownloadButton(View v) {
        // A completed book must pass the subscription entry check before it loads. Otherwise it
        // loads at once.
        if (book.isCompleted()) {
            final BookInfoSource targetBook = book;
            SubscriptionUtil.confirmEntry(this, targetBook.getVersion(), new Handler(), new CourseStatusManager.StatusListener() {

                @Override
                public void onStatesUpdated(HashMap state) {
                    loadBookAsync(targetBook, bookStore, false);
                }

                @Override
                public void onResultsUpdated(HashMap result) {
                    CourseStatusManager courseStatusManager = new CourseStatusManager();
                    CourseStatusManager.EntryResult failure = CourseStatusManager.EntryResult.LOGIN_FAILED;
                    if (failure != courseStatusManager.firstFailure(result)) {
                        if (failure == courseStatusManager.firstFailure(result)) {
                            // ライブラリの更新フラグを立てて画面を閉じる
                            MyBookListActivity.markRefreshNeeded();
                            BookDetailViewActivity.this.finish();
                        }
                    } else {
                        // Reached only when the first failure in the result is LOGIN_FAILED.
                        LoginHelper.openLoginActivity(BookDetailViewActivity.this);
                    }
                }
            });
        } else {
            loadBookAsync(book, bookStore, false);
        }
    }

    /**
     * キャンセルボタン押下した時の制御.
     * @param v v
     */
    public void onCancelButton(View v) {
        // When checkFormat returns true, the button does nothing.
        if (this.checkFormat(this.bookId, this.accessInfo)) {
            return;
        }

        // With no active entry for this book, cancel at once and skip any confirmation.
        if (!BookDownloadManager.isActiveEntry(this.bookId, this.accessInfo)) {
            BookDownloadManager.cancelWithListener(this.bookId, this.accessInfo, this);
            return;
        }

        // For beta readers with a record that can already be opened, the second choice cancels the
        // download and the first checks maintenance instead.
        if (book instanceof BookRecord && ((BookRecord) book).isReadyToOpen(this) && AppPreferences.isBetaReader(this)) {
            DialogHelper.showChoiceDialog(this, new DialogHelper.ChoiceCallback() {
                @Override
                public void onSecondChosen() {
                    BookDownloadManager.cancelWithListener(bookId, accessInfo, BookDetailViewActivity.this);
                }

                @Override
                public void onFirstChosen() {
                    checkBookMaintenance(book);
                }
            });
            return;
        }

        if (!this.book.isLocked() && book.isHidden() && AppPreferences.isBetaReader(this)) {
            DialogHelper.showChoiceDialog(this, new DialogHelper.ChoiceCallback() {
                @Override
                public void onSecondChosen() {
                    BookDownloadManager.cancelWithListener(bookId, accessInfo, BookDetailViewActivity.this);
                }

                @Override
                public void onFirstChosen() {
                    // The download may have ended while the dialog was open, so it is checked
                    // again before the download dialog is shown.
                    if (!BookDownloadManager.isActiveEntry(bookId, accessInfo)) {
                        return;
                    }
                    showDownloadDialog(bookId, BookDetailViewActivity.this, book);
                }
            });
            return;
        }

        DialogUtils.showPositiveNegative(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BookDownloadManager.cancelWithListener(bookId, accessInfo, BookDetailViewActivity.this);
            }
        });
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Must stay paired with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(downloadReceiver);

        // Blocks clicks until onResume clears the flag.
        this.clickLocked = true;

        for (Object item : BookDownloadManager.getActiveAndQueued()) {
            // Every queued item must be a BookEntry, or this cast throws ClassCastException.
            ProductInfo entry = (BookEntry) item;
            if (BookDownloadManager.isActive(entry.getProductId())) {
                // Only downloads that are actually running are handed to the book list, so it can
                // keep tracking them after this screen leaves.
                MyBookListActivity.queueBookUuid(entry.getProductId());
            }
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter bookReadableFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, downloadReceiver, bookReadableFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        boolean behavior = false;
        BookInfoSource tmpBook = bookStore.findBook(currentFilePath);
        // A finished load whose book needs no download dialog forces a refresh, just like arriving
        // from a link.
        if (isLoaded && tmpBook != null) {
            if (!EpubDownloadHelper.shouldShowDownloadDialog(this, tmpBook)) {
                behavior = true;
            }
        }

        // A pending refresh is kept even if neither condition holds now. It is applied once and
        // cleared right below.
        refreshPending = refreshPending | (fromLink || behavior);

        if (refreshPending) {
            BlankScreenHelper.setBlankScreen(this, true);
        } else {
            BlankScreenHelper.setBlankScreen(this, false);
        }
        refreshPending = false;

        this.clickLocked = false;

        if (fromLink) {
            openBookViewer(currentBook, currentBookShelf);
            // Cleared after opening so the viewer is not reopened on the next resume.
            fromLink = false;
        } else if (isLoaded && !EpubTextUtils.isNullOrEmpty(currentFilePath)) {
            tmpBook = findBook(currentFilePath);
            if (tmpBook != null) {
                loadBookAsync(tmpBook, new BookDatabase(database), true);
            }
        } else if (isFromMyBooks) {
            if (!EpubTextUtils.isNullOrEmpty(currentFilePath)) {
                final BookInfoSource targetBook = this.findBook(currentFilePath);
                if (targetBook != null) {
                    if (targetBook.isAvailable(this)) {
                        // The flag is cleared only on paths that finish the handoff. When there is
                        // no active entry, it stays set and the load runs with false.
                        isFromMyBooks = false;
                        loadBookAsync(targetBook, new BookDatabase(database), true);
                    } else {
                        if (!BookDownloadManager.isActiveEntry(currentFilePath, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
                            loadBookAsync(targetBook, new BookDatabase(database), false);
                        } else {
                            isFromMyBooks = false;
                            if (targetBook instanceof BookRecord && ((BookRecord) targetBook).isReadyToOpen(this)) {
                                checkBookMaintenance(targetBook);
                            } else {
                                ChapterNavigator.fetchPage(currentFilePath, this, new DownloadBookTask.DownloadListener() {
                                    @Override
                                    public void onSuccess(JSONObject bookShelfJson, EpubContent content) {
                                        loadBookAsync(targetBook, new BookDatabase(database), true);
                                    }

                                    @Override
                                    public void onFailure() {
                                        AlertDialog errorDialog = new AlertDialog.Builder(BookDetailViewActivity.this)
                                                .setMessage(getString(R.string.adjustment_fail))
                                                .setPositiveButton(R.string.no_subject, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                    }
                                                })
                                                .create();
                                        // The dialog cannot be cancelled, so it is closed only
                                        // with its button, and neither path takes further action.
                                        errorDialog.setCancelable(false);
                                        errorDialog.show();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        // The handoff state is consumed on every resume, so a path set by another screen is
        // processed at most once.
        isLoaded = false;
        currentFilePath = null;
    }

    /**
     * ★ソーシャルメディア連携.
     *
     * @param v v
     */
    public void onSNSCooperationClicked(View v) {
        // Any pending book open is cancelled before sharing starts.
        BookOpenViewerState.getInstance().cancelOpen();

        String localPath = this.bookId;
        // findBook must return a book for this id, or getLocalPath fails with a
        // NullPointerException.
        String si = this.bookStore.findBook(localPath).getLocalPath(this);

        int currentRating = downloadManager.getRating(localPath);

        String messageToSend = this.getString(R.string.snsText, localPath);

        String affiliateCode = AppPreferences.getAffiliateCode(this);

        if (!EpubTextUtils.isNullOrEmpty(affiliateCode)) {
            // The affiliate code is appended as a query parameter, and only when it is non-empty.
            // For example, code "X1" makes the message end with "?acode=X1".
            messageToSend = messageToSend + "?acode=" + affiliateCode;
        }

        ShareHelper.shareToSns(this, localPath, messageToSend, si, currentRating, null, null, null);
    }
}
