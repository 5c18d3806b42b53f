/*
 * Shows the bookshelf detail screen for the one book passed under the "IBook" intent extra and
 * keeps its buttons in step with that book's download state. onCreate opens the writable database,
 * builds the stores and picks the product type from the book's locked flag. onStart calls
 * refreshBookDetail, which reloads the book, fills each text view and then runs buildButtons to
 * choose the layout and button states. Download callbacks and the DownloadActionReceiver,
 * registered in onResume and unregistered in onPause, switch the screen between open, download,
 * progress and error layouts and update rows of a series list. Opening a book runs through
 * openBookAsync, a version-check task and startReading, while the rating, read, unread and
 * storage-move controls write to the database and start sync tasks. Static fields carry requests
 * between screens: setSharedData, isLoaded, currentFilePath and isFromMyBooks are read in
 * onResume, and markNeedsRefresh makes the next window focus reload the download state.
 */
package jp.galnorex.kreader.android.epub.books;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.RatingDao;
import app.db.SkinDao2;
import app.sync.ProductInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.HashMap;

import app.dialog.DialogUtils;
import app.dialog.WaitDialog;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import android.widget.RatingBar;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.widget.CustomRatingBar;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.bookshelf.ui.BookSortMode;
import app.sync.ApiResultCode;
import app.sync.LastReadingPointSync;
import app.sync.RatingRegisterTask;
import app.sync.RatingUpdateTask2;
import util001.framework.init.AppStrings;
import app.db.UpdateBooksTask;
import app.license.EpubContent;
import app.net.EpubException;
import app.sync.AsyncLastReadingPointService;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.DownloadBookTask;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import java.util.Date;
import jp.galnorex.kreader.android.epub.bookshelf.SelectingBookshelfActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.CoverPreviewDialog;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import org.json.JSONObject;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import store.item.StoreProduct;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import android.os.Handler;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import app.license.DrmUnitUtils;
import app.bookshelf.ui.BookshelfLoaderCallbacks;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.bookshelf.ui.BookRecord;
import app.book.storage.DetailUpdateRunnable;
import app.sync.BookMeterSyncTask;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import java.util.Iterator;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.widget.DialogHelper;
import app.db.DatabaseHelper;
import app.dialog.LayoutModes;
import app.sync.BackgroundSyncTask;
import app.sync.HoldTerminalTask;
import android.os.Bundle;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

/**
 * 本の詳細画面(本棚用)
 */
public class BookDetailViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback {
    /**
     * Store handed in by setSharedData together with currentBook; onResume passes both to
     * openBookViewer when fromLink is set.
     */
    public static BookshelfStore2 currentBookShelf;
    /**
     * Static reload flag set by markNeedsRefresh. onWindowFocusChanged reads it on the next gain
     * of focus and clears it after reloading the book, whether or not the book turned out to be
     * available.
     */
    private static boolean isFinishing;
    /**
     * Static one-shot flag set by markSuppressRefresh. onResume ORs it with fromLink and its
     * loaded-book check to decide whether the blank screen is shown, then clears it, so each mark
     * affects a single resume.
     */
    private static boolean refreshPending = false;

    /**
     * Makes the next onResume show the blank screen, just as a link open would; that resume clears
     * the flag again.
     */
    public static void markSuppressRefresh() {
        refreshPending = true;
    }
    /**
     * Set in onCreate to the same BookDatabase object as bookStore; most lookups, saves and shelf
     * moves in this class go through it.
     */
    private BookDatabase bookRepository;
    private SQLiteDatabase database;
    /**
     * RatingDao on the shared database that keeps the user's star rating per book id; the rating
     * bar and the share action read it, and the rating listener writes it.
     */
    private RatingDao downloadManager;
    private SkinDao2 bookmarkStore;
    private BookshelfDao2 annotationStore;
    /**
     * The open request that runs once shelf assignment is settled: checkAndOpenBook sets it, and
     * assignBookshelf and ShelfAssignTask.finishProgress execute it, so it must be set before
     * either of them runs.
     */
    private BookOpener pendingAction;
    /**
     * Product type chosen in onCreate: the sample type for a locked book, the normal type
     * otherwise. Download callbacks compare it with the entry's product type and ignore entries of
     * the other type.
     */
    private ProductInfo.ProductType accessInfo;
    /**
     * The book being shown. onCreate takes it from the intent, and updateCurrentBook and
     * onWindowFocusChanged later replace it with a fresh copy from the database.
     */
    private BookInfoSource book;
    /**
     * Version string of the shown book, fixed in onCreate; it is the key for database, rating and
     * download-manager calls and for matching list rows and callbacks.
     */
    private String bookId;
    /**
     * Static request, paired with currentFilePath, to open a book by id on the next onResume; that
     * resume clears both fields at its end.
     */
    public static boolean isLoaded;
    /**
     * Static flag read in onResume and in checkAndOpenBook, where its value becomes the external
     * flag of the pending open and is then reset to false.
     */
    public static boolean isFromMyBooks;
    public static String currentFilePath;
    public static boolean needsReload;
    /**
     * Guards list-row taps while an open is in progress. openBookAsync and onPause set it;
     * startReading, onResume and some download and open paths clear it again.
     */
    boolean clickLocked = false;
    /**
     * Only read in the shown code: when true, refreshBookDetail builds the series list instead of
     * just hiding the loading indicator, and updateViewVisibility shows the rating bar.
     */
    private boolean isDownloading = false;
    /**
     * When true, the annotation area is made invisible and onStart skips the book info refresh.
     */
    private boolean buttonHidden = false;
    /**
     * When true, reading-point syncs from the finished and unread buttons are skipped and the
     * annotation and generation views are removed.
     */
    private boolean isDeleting = false;
    private WaitDialog progressDialog;
    /**
     * Set by onStop once the app has left the foreground; the next onStart starts
     * BookInfoUpdateTask and then clears it.
     */
    private boolean initialized = false;
    /**
     * Receiver for download broadcasts, built with this activity; onResume and onActivityResult
     * register it and onPause unregisters it.
     */
    private DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);

    /**
     * Reloads the book and repaints the whole screen. Called from onStart and from the
     * reading-point callbacks of BookInfoUpdateTask.
     */
    private void refreshBookDetail() {
        updateCurrentBook(this.bookId);
        // Stops here when the lookup found no book, so none of the show methods below runs with a
        // null book.
        if (this.book == null) return;
        setupCover();
        setupToolbar();
        showContributors();
        updateBannerVisibility();
        showAuthor();
        showTitle();
        showPublishDate();
        showDate();
        showSize();
        showSubtitle();
        showPercent();
        buildButtons();
        // Outside the isDownloading case the loading indicator is hidden directly; showResultList
        // hides it itself whenever it has no rows to list.
        if (!this.isDownloading) {
            hideProgress();
        } else {
            showResultList();
        }
    }

    /**
     * Pairs a book with its external flag so the open can run later. Because this class name hides
     * the imported support BookOpener, execute names the support class in full and passes
     * bookRepository to it.
     */
    private class BookOpener {
        private final BookInfoSource book;
        private final boolean external;

        BookOpener(BookInfoSource book, boolean external) {
            this.book = book;
            this.external = external;
        }

        public BookInfoSource getBook() {
            return this.book;
        }

        public boolean isExternal() {
            return this.external;
        }

        public void execute() {
            new jp.galnorex.kreader.android.epub.support.BookOpener(BookDetailViewActivity.this).openBookSimple(BookDetailViewActivity.this.bookRepository, getBook(), isExternal());
        }
    }

    /**
     * Book handed in by setSharedData; onResume opens it through openBookViewer when fromLink is
     * set.
     */
    public static BookInfoSource currentBook;

    /**
     * Tells the my-book list what changed: when it is sorted by opened time a full refresh is
     * marked, and under any other sort order only this uuid is queued for an update.
     */
    final void openMyBookList(String uuid) {
        if (MyBookListActivity.getSortOrder() == BookListBase.SortOrder.ORDER_BY_OPENED_AT) {
            MyBookListActivity.markRefreshNeeded();
        } else {
            MyBookListActivity.queueBookUuid(uuid);
        }
    }

    // Sets each book's shelf name from the shelf list; an extra entry with id -1 comes first.
    private void applyShelfNames() {
        BookInfoSource[] books = this.bookRepository.getAllBooks();
        // The extra first entry has id -1 and a name from a string resource, so books whose shelf
        // id is -1 get a name too. With 3 loaded shelves the combined array holds 4 entries, this
        // one at index 0 and the loaded ones shifted to 1..3.
        BookshelfDao2.ShelfSummary firstShelf = new BookshelfDao2.ShelfSummary();
        firstShelf.id = -1L;
        firstShelf.name = getString(2131755290);
        BookshelfDao2.ShelfSummary[] shelves = this.annotationStore.loadShelvesBySetting(this);
        BookshelfDao2.ShelfSummary[] allShelves = new BookshelfDao2.ShelfSummary[shelves.length + 1];
        allShelves[0] = firstShelf;
        for (int i = 0; i < shelves.length; i++) {
            allShelves[i + 1] = shelves[i];
        }
        // The first matching shelf wins; a book whose shelf id matches no entry keeps the shelf
        // name it already had.
        for (BookInfoSource entry : books) {
            for (BookshelfDao2.ShelfSummary shelf : allShelves) {
                if (entry.getShelfId() == shelf.id) {
                    entry.setShelfName(shelf.name);
                    break;
                }
            }
        }
    }

    /**
     * Mode 0 hides both move buttons. Mode 1 shows them only when an external files path exists
     * and storage is mounted, and otherwise leaves them as they were. Mode 2 shows the mount-card
     * view and the suggest button, hiding the move buttons first when storage is mounted. Any
     * other value changes nothing.
     */
    private void updateStorageButtons(int i) {
        if (i == 0) {
            findViewById(R.id.external_button).setVisibility(View.GONE);
            findViewById(R.id.custom_button).setVisibility(View.GONE);
        } else if (i == 1) {
            if (!EpubTextUtils.isEmpty(FileUtil.getExternalFilesPath(this)) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                findViewById(R.id.external_button).setVisibility(View.VISIBLE);
                findViewById(R.id.custom_button).setVisibility(View.VISIBLE);
            }
        } else if (i == 2) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                findViewById(R.id.external_button).setVisibility(View.GONE);
                findViewById(R.id.custom_button).setVisibility(View.GONE);
                findViewById(R.id.mount_sd_card).setVisibility(View.VISIBLE);
                findViewById(2131296289).findViewById(R.id.suggest_button).setVisibility(View.VISIBLE);
                return;
            }
            findViewById(R.id.mount_sd_card).setVisibility(View.VISIBLE);
            findViewById(2131296289).findViewById(R.id.suggest_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the book's rating code to a status text. 9 and 209 give the sinsa_wait text, 3 and 203
     * the status_bookshelf_mr text, 1 and 201 share one text, 2 and 202 share another, 4 to 8 each
     * have their own, and any other code sets an empty string. For example 202 misses the first
     * two tests, passes through both default branches and shows status_bookshelf_old.
     */
    private void updateStatusText() {
        String statusText = "";
        TextView textView = (TextView) findViewById(R.id.status_tv);
        int rating = this.book.getRating();
        if (rating == 209 || rating == 9) {
            statusText = getString(R.string.status_bookshelf_sinsa_wait);
        } else if (rating != 203 && rating != 3) {
            switch (rating) {
            case 1:
                statusText = getString(R.string.status_bookshelf_not_new);
                break;
            case 2:
                statusText = getString(R.string.status_bookshelf_old);
                break;
            default:
                switch (rating) {
                case 4:
                    statusText = getString(2131755352);
                    break;
                case 5:
                    statusText = getString(2131755341);
                    break;
                case 6:
                    statusText = getString(2131755332);
                    break;
                case 7:
                    statusText = getString(R.string.status_bookshelf_mr_old);
                    break;
                case 8:
                    statusText = getString(R.string.status_bookshelf_sinsa_current);
                    break;
                default:
                    switch (rating) {
                    case 201:
                        statusText = getString(R.string.status_bookshelf_not_new);
                        break;
                    case 202:
                        statusText = getString(R.string.status_bookshelf_old);
                        break;
                    }
                }
            }
        } else {
            statusText = getString(R.string.status_bookshelf_mr);
        }
        textView.setText(statusText);
    }

    /**
     * Wires the move-to-external button. While any download is unfinished it only shows a simple
     * dialog. Otherwise it sets the application's enabled flag, disables the move buttons with
     * state 3 and asks for confirmation; cancel, back and key events clear the flag, and the
     * cancel button and key events also restore state 1.
     */
    private void setupMoveToExternalButton() {
        findViewById(R.id.external_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final boolean hasUnfinishedBooks = BookDownloadManager.hasUnfinishedBooks();
                if (!hasUnfinishedBooks) {
                    ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(true);
                    BookDetailViewActivity.this.updateButtonState(3);
                    // The saved custom path decides the copy. An empty path copies into the
                    // external files area with InternalStorageCopyTask. A path that fails
                    // isUsableDir asks once more before doing that same copy. A usable path copies
                    // there with BookCopyTask.
                    final String filePath = BookDetailViewActivity.this.getSharedPreferences(BookDetailViewActivity.this.getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
                    AlertDialog.Builder title = new AlertDialog.Builder(BookDetailViewActivity.this).setTitle(R.string.book_move).setCancelable(false);
                    // The warning text differs depending on whether the saved custom storage is
                    // usable.
                    if (!SdCardUtil.isCustomStorageUsable(BookDetailViewActivity.this.getApplicationContext().getSharedPreferences(BookDetailViewActivity.this.getPackageName(), Context.MODE_PRIVATE).getString("filePath", ""), BookDetailViewActivity.this)) {
                        title.setMessage(R.string.card_setting_move_dir_caution);
                    } else {
                        title.setMessage(R.string.card_setting_move_dir_caution_custom);
                    }
                    title.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                        }
                    });
                    title.setPositiveButton(R.string.book_copy_and_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (filePath.equals("")) {
                                HashMap queryBookFilePaths = BookDetailViewActivity.this.bookRepository.queryBookFilePaths(BookDetailViewActivity.this.book, BookDetailViewActivity.this);
                                BookDetailViewActivity bookDetailViewActivity = BookDetailViewActivity.this;
                                new InternalStorageCopyTask(bookDetailViewActivity, bookDetailViewActivity.book, queryBookFilePaths).execute(new Void[0]);
                                KReaderLog.error("AsyncMoveExternalStorageTask");
                            } else if (!SdCardUtil.isUsableDir(filePath)) {
                                new AlertDialog.Builder(BookDetailViewActivity.this).setMessage(R.string.card_setting_move_dir_no_file).setPositiveButton(R.string.book_copy_and_delete, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        HashMap queryBookFilePaths = BookDetailViewActivity.this.bookRepository.queryBookFilePaths(BookDetailViewActivity.this.book, BookDetailViewActivity.this);
                                        BookDetailViewActivity bookDetailViewActivity = BookDetailViewActivity.this;
                                        new InternalStorageCopyTask(bookDetailViewActivity, bookDetailViewActivity.book, queryBookFilePaths).execute(new Void[0]);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                                        BookDetailViewActivity.this.updateButtonState(1);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialogInterface) {
                                        ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                                    }
                                }).setCancelable(false).show();
                            } else {
                                HashMap filePaths = BookDetailViewActivity.this.bookRepository.queryBookFilePaths(BookDetailViewActivity.this.book, BookDetailViewActivity.this);
                                new BookCopyTask(BookDetailViewActivity.this, filePaths, BookDetailViewActivity.this.book).execute(new Void[0]);
                                KReaderLog.error("AsyncMoveCustomStorageTask");
                            }
                        }
                    });
                    title.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                            BookDetailViewActivity.this.updateButtonState(1);
                        }
                    });
                    // The key listener returns false, so the dialog still handles the key itself.
                    // Any key event, not only back, clears the flag and restores state 1.
                    title.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                            ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                            BookDetailViewActivity.this.updateButtonState(1);
                            return false;
                        }
                    });
                    title.show();
                } else if (hasUnfinishedBooks) {
                    DialogUtils.showSimple(BookDetailViewActivity.this);
                }
            }
        });
    }

    /**
     * Same unfinished-download guard, enabled flag and state handling as the external move, but
     * with a single fixed caution message, and BookCopyTask is the only copy action.
     */
    private void setupMoveToCustomButton() {
        findViewById(R.id.custom_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean hasUnfinishedBooks = BookDownloadManager.hasUnfinishedBooks();
                if (!hasUnfinishedBooks) {
                    ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(true);
                    BookDetailViewActivity.this.updateButtonState(3);
                    AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailViewActivity.this);
                    builder.setTitle(R.string.book_move);
                    builder.setMessage(R.string.card_setting_move_caution);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                        }
                    });
                    builder.setPositiveButton(R.string.book_copy_and_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            HashMap queryBookFilePaths = BookDetailViewActivity.this.bookRepository.queryBookFilePaths(BookDetailViewActivity.this.book, BookDetailViewActivity.this);
                            BookDetailViewActivity bookDetailViewActivity = BookDetailViewActivity.this;
                            // Confirming hands the book's file paths to BookCopyTask; the flag
                            // and button state are not reset here.
                            new BookCopyTask(bookDetailViewActivity, queryBookFilePaths, bookDetailViewActivity.book).execute(new Void[0]);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                            BookDetailViewActivity.this.updateButtonState(1);
                        }
                    });
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                            ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(false);
                            BookDetailViewActivity.this.updateButtonState(1);
                            return false;
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else if (hasUnfinishedBooks) {
                    DialogUtils.showSimple(BookDetailViewActivity.this);
                }
            }
        });
    }

    /**
     * Colours the given child text view with the enabled or the disabled button text colour;
     * updateList uses it to show titles of books that are not available on the device in the
     * disabled colour.
     */
    private void setTextColorByState(ViewGroup viewGroup, int i, boolean z) {
        TextView textView = (TextView) viewGroup.findViewById(i);
        if (!z) {
            textView.setTextColor(getResources().getColor(R.color.button_text_color_disable));
        } else {
            textView.setTextColor(getResources().getColor(R.color.button_text_color));
        }
    }

    /**
     * Chooses the detail layout from availability and download state. An available book shows the
     * progress layout while still queued, and the download and storage controls otherwise. An
     * unavailable book first disables storage actions, then shows the reduced layout when its
     * active download has completed, the error layout when it has not, the progress layout when it
     * is queued, and the open buttons when it is neither.
     */
    private void updateBookState() {
        if (book != null && book.isAvailable(this)) {
            if (BookDownloadManager.isQueued(bookId, accessInfo)) {
                showBookDetails();
            } else {
                hideDetailViews();
                updateStorageButtons(1);
                updateButtonState(1);
                updateDownloadButtons();
                showDownloadButtons();
            }
            return;
        }
        updateStorageButtons(0);
        updateButtonState(0);
        if (BookDownloadManager.isDownloadActive(bookId, accessInfo)) {
            boolean format = checkFormat(bookId, accessInfo);

            if (format) {
                hideUnusedViews();
            } else {
                showErrorState();
            }
        } else if (BookDownloadManager.isQueued(bookId, accessInfo)) {
            showBookDetails();
        } else {
            hideDetailViews();
            showOpenButtons();

        }
    }

    /**
     * Shows the open button and hides the download button inside the detail container;
     * showDownloadButtons does the reverse.
     */
    private void showOpenButtons() {
        View container = findViewById(R.id.detail_container_layout);
        View downloadButton = container.findViewById(R.id.download_button);
        View openButton = container.findViewById(R.id.open_button);

        openButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);

    }

    /**
     * Marks the book as finished. Both action buttons are disabled with state 7, the read flag and
     * current time are written, and a successful write may also sync the reading point. State 5 is
     * restored after both a successful and a failed write, but the early return for an empty id
     * leaves state 7 in place.
     */
    private void setupFinishedButton() {
        findViewById(R.id.finished_reading_button)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        openMyBookList(bookId);

                        updateButtonState(7);


                        if (KReaderLog.enabled)
                            KReaderLog
                                    .debug("FinishedReadingButton book.getUuid():"
                                            + bookId);

                        if (EpubTextUtils.isNullOrEmpty(bookId)) {
                            return;
                        }

                        BookDetailViewActivity.this.book.setSample(true);
                        // The same millisecond timestamp goes into setFileSize and setSize and is
                        // passed to updateReadingStat, so all three hold one value.
                        long readTime = System.currentTimeMillis();
                        BookDetailViewActivity.this.book.setFileSize(readTime);
                        BookDetailViewActivity.this.book.setSize(readTime);

                        boolean update = BookDetailViewActivity.this.bookRepository.updateReadingStat(
                                bookId,
                                BookDetailViewActivity.this.book.getFontSize(),
                                BookDetailViewActivity.this.book.isDownloadComplete(),
                                readTime);
                        if (update) {

                            if (KReaderLog.enabled)
                                KReaderLog
                                        .debug("FinishedReadingButton OnClickListener to DB");
                            // The server sync runs only when bookmark sync is on in the viewer
                            // settings, no delete is in progress, and the book is neither locked
                            // nor completed; both of its callbacks ignore the outcome.
                            if (needsLastReadingPoint() && !isDeleting
                                    && !BookDetailViewActivity.this.book.isLocked()
                                    && !BookDetailViewActivity.this.book.isCompleted()) {

                                if (KReaderLog.enabled)
                                    KReaderLog
                                            .debug("FinishedReadingButton OnClickListener to server");
                                LastReadingPointSync.startRegister(
                                        BookDetailViewActivity.this, bookId,
                                        new LastReadingPointSync.RegisterCallback() {

                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onFailure() {
                                            }
                                        });
                            }

                        } else {
                            updateButtonState(5);
                            return;
                        }
                        updateButtonState(5);
                    }
                });
    }

    /**
     * Adjusts optional areas once the buttons are built: the rating bar only while isDownloading,
     * the generation text or the end-date arrow by build variant, and an invisible annotation area
     * when buttonHidden is set or the stored description is a server error code. The isDeleting
     * step runs last, so it overrides the earlier choices for those views.
     */
    private void updateViewVisibility() {
        if (isDownloading) {
            setupRatingBar();
        } else {
            findViewById(R.id.bookdetail_rating_bar).setVisibility(View.GONE);
        }

        if (BuildVariant.isBwBuild()) {
            findViewById(R.id.book_item_generation_text_view).setVisibility(View.VISIBLE);
            findViewById(R.id.end_date_textview_arrow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.book_item_generation_text_view).setVisibility(View.GONE);
            findViewById(R.id.end_date_textview_arrow).setVisibility(View.VISIBLE);
        }

        if (buttonHidden
                || StatusCodes
                .isServerErrorCode(bookRepository.findBook(bookId).getDescription())) {
            findViewById(R.id.annotation_container_layout).setVisibility(View.INVISIBLE);
        }
        if (isDeleting) {
            findViewById(R.id.annotation_container_layout).setVisibility(View.GONE);

            findViewById(R.id.book_item_generation_text_view).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored rating; a negative stored value leaves the bar unchanged. The stored value
     * is set before the listener is attached, so it is not written back.
     */
    private void setupRatingBar() {
        final CustomRatingBar ratingBar = (CustomRatingBar) findViewById(R.id.bookdetail_rating_bar);
        ratingBar.setVisibility(View.VISIBLE);
        int rating = downloadManager.getRating(bookId);
        if (rating >= 0) {
            ratingBar.setRating(rating);
        }

        // Each change updates or inserts the local rating, rewrites the stored book order of every
        // shelf sorted by rating, and then registers the new value with RatingRegisterTask.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar rb, float rating,
                                        boolean fromUser) {
                if (downloadManager.hasRating(bookId)) {
                    // The float rating is cut to an int by the cast, so a half step is dropped:
                    // 3.5 is stored and registered as 3.
                    downloadManager.updateRating(bookId, (int) rating);
                } else {
                    downloadManager.insertRating(bookId, (int) rating);
                }

                // Rebuild the book order of every shelf sorted by rating
                BookshelfDao2.ShelfSummary[] shelfList = annotationStore.loadAllShelves();
                for (int i = 0, end = shelfList.length; i < end; i++) {
                    long shelfId = shelfList[i].id;

                    BookshelfDao2.ShelfOrder s = annotationStore.getOrderPair(shelfId);
                    if (BookSortMode.RATING == s.getOrder()) {
                        // The order string joins each book's version with ITEM_SEPARATOR, and the
                        // last character is dropped when the string ends with the separator; for
                        // versions a and b it becomes a, separator, b. A shelf with no books
                        // stores an empty string.
                        StringBuilder contentBooks = new StringBuilder();
                        List<BookInfoSource> causeBookList = bookRepository.listBooksOnShelf(
                                shelfId, s.getOrder(), s.getOrderPrev());
                        for (BookInfoSource b : causeBookList) {
                            contentBooks.append(b.getVersion()).append(
                                    AppStrings.ITEM_SEPARATOR);
                        }

                        if (causeBookList.size() > 0) {
                            if (contentBooks.toString()
                                    .endsWith(AppStrings.ITEM_SEPARATOR)) {
                                contentBooks.setLength(contentBooks.length() - 1);
                            } else {
                                contentBooks.substring(0,
                                        contentBooks.length());
                            }
                        }
                        annotationStore.updateBookIds(String.valueOf(shelfId),
                                contentBooks.toString());
                    }
                }

                RatingRegisterTask.register(BookDetailViewActivity.this,
                        bookId, (int) rating);
            }
        });
        // Runs after the listener is attached. Setting the fetched value on the bar fires the
        // change listener too, so that value also passes through the local save and the register
        // step.
        RatingUpdateTask2.start(this, bookId, new RatingUpdateTask2.Callback() {
            @Override
            public void onSuccess() {
                int rating = downloadManager.getRating(bookId);
                ratingBar.setRating(rating);
            }

            @Override
            public void onError(ApiResultCode code) {
            }
        });
    }

    /**
     * Sets the static reload flag that onWindowFocusChanged checks when the window next gains
     * focus.
     */
    public static void markNeedsRefresh() {
        BookDetailViewActivity.isFinishing = true;
    }

    /**
     * A null shelf id skips all shelf work and runs the pending open at once. Otherwise the book
     * gets the shelf through setDate and is refreshed, shelf names are reapplied, the list is
     * marked for refresh and the pending open runs; after that a shelf-select change is synced
     * with reload. With an empty book id the shelf sync still runs but the pending open does not.
     */
    private void assignBookshelf(String bookId, String shelfId) {
        if (shelfId == null) {
            pendingAction.execute();
            return;
        }

        // The shelf id must be a decimal number; Long.valueOf throws NumberFormatException for
        // anything else.
        Long shelfToAdd = Long.valueOf(shelfId);

        boolean canBeUpdate = EpubTextUtils.isNullOrEmpty(bookId);
        if (!canBeUpdate) {
            final BookInfoSource book = bookRepository.findBook(bookId);
            if (book != null) {
                bookRepository.setDate(BookDetailViewActivity.this, book, shelfToAdd);

                if (book != null) {
                    bookRepository.refreshBook(book);
                    applyShelfNames();
                }
            }

            MyBookListActivity.markRefreshNeeded();
            pendingAction.execute();
        }

        // The before and after maps carry the same shelf id, and the change is reported under the
        // select-B screen.
        BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
        changeLog.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfId);
        changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfId);

        BookshelfSyncController syncController = new BookshelfSyncController(this,
                BookshelfSyncController.BookshelfScreen.DOWNLOAD_BOOKSHELF_SELECT_B,
                BookshelfSyncController.BookshelfAction.BOOKSHELF_SELECT,
                null,
                changeLog);
        syncController.syncShelfAndReload();
    }

    private void showDownloadButtons() {
        View container = findViewById(R.id.detail_container_layout);
        View downloadButton = container.findViewById(R.id.download_button);
        View openButton = container.findViewById(R.id.open_button);

        downloadButton.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.GONE);
    }

    /**
     * Rewires the click listeners, chooses the layout and then picks the action-button state: 5
     * when the book's download is complete, 6 when a file path is set, and 4 when there is none.
     */
    private void buildButtons() {
        initViews();
        updateBookState();

        updateViewVisibility();

        if (KReaderLog.enabled) {
            KReaderLog
                    .debug("buildButtons book.getBookmark():" + book.getFilePath() + AppStrings.FIELD_SEPARATOR + book.isDownloadComplete());
        }

        if (book.isDownloadComplete()) {
            updateButtonState(5);
        } else {
            boolean canBeShow = EpubTextUtils.isNullOrEmpty(book.getFilePath());
            if (!canBeShow) {
                updateButtonState(6);
            } else {
                updateButtonState(4);
            }
        }
    }

    /**
     * Sets the text when the value is non-empty. A null or empty value makes the view invisible,
     * keeping its space, and a later call with text does not make the view visible again.
     */
    private void setTextOrHide(ViewGroup parent, int textViewResId, String value) {
        TextView view = (TextView) parent.findViewById(textViewResId);
        boolean available = EpubTextUtils.isNullOrEmpty(value);
        if (!available) {
            view.setText(value);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs both an external files path and mounted storage, and hides both buttons without them.
     * With both, exactly one button shows: delete when the book is removable or already on the
     * shelf, download otherwise.
     */
    private void updateDownloadButtons() {
        String directory = FileUtil.getExternalFilesPath(this);
        if (EpubTextUtils.isNullOrEmpty(directory)) {
            findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
            findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.GONE);
            return;
        }
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
            findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.GONE);
            return;
        } else {
            if (book.isRemovable(this)) {
                findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
                findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.VISIBLE);
                return;
            } else if (book.isOnShelf(this)) {
                findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
                findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.VISIBLE);
                return;
            } else {
                findViewById(R.id.download_to_running_tablet_button).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * Request code for SelectingBookshelfActivity; onActivityResult matches it by the literal
     * value 20000.
     */
    private static final int REQUEST_CODE_SELECT_BOOKSHELF = 20000;
    /**
     * Set by setSharedData; onResume opens currentBook directly when it is true and then resets
     * it.
     */
    public static boolean fromLink = false;

    /**
     * Holds a book and its external flag for a deferred open. execute goes through bookRepository
     * and run through bookStore, which onCreate sets to the same object.
     */
    private class PendingBookOpen {
        private final BookInfoSource book;
        private final boolean external;
        PendingBookOpen(BookInfoSource book, boolean external) {
            this.book = book;
            this.external = external;
        }
        public BookInfoSource getBook() { return book; }
        public boolean isExternal() { return external; }
        public void execute() {
            jp.galnorex.kreader.android.epub.support.BookOpener bookOpener = new jp.galnorex.kreader.android.epub.support.BookOpener(BookDetailViewActivity.this);
            bookOpener.openBookSimple(bookRepository, getBook(), isExternal());
        }
        // The reopen flag of the other copy of this class is the external flag (openBookSimple's
        // third argument in both).
        public boolean isReopen() {
            return external;
        }

        public void run() {
            new jp.galnorex.kreader.android.epub.support.BookOpener(BookDetailViewActivity.this)
                    .openBookSimple(BookDetailViewActivity.this.bookStore, getBook(), isReopen());
        }
    }

    /**
     * Resets the book to unread: author kana, size, progress and sample flag are cleared and the
     * book is saved through insertBook with -1 in both long arguments. A successful save may sync
     * the reading point under the same conditions as the finished button, and the progress text
     * and state 4 follow. An empty id returns with both buttons still disabled by state 7.
     */
    private void setupUnreadButton() {
        findViewById(R.id.btnUnread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyBookList(bookId);

                updateButtonState(7);

                final String uuid = bookId;

                if (KReaderLog.enabled) KReaderLog.debug("UnReading book.getUuid():" + uuid);
                if(!EpubTextUtils.isNullOrEmpty(uuid)){
                    // Update database
                    book.setAuthorKana(null);
                    book.setSize((long) 0);
                    book.setReadingProgress((int) 0);
                    book.setSample(false);

                    boolean result = bookRepository.insertBook(book, book.getFilePath(),
                            -1L, book.getFontSize(), book.isDownloadComplete(), -1L);

                    if(result){

                        if (KReaderLog.enabled) KReaderLog.debug("UnReadingButton OnClickListener to DB");

                        if ( needsLastReadingPoint() && !isDeleting && !book.isLocked() && !book.isCompleted()){

                            if (KReaderLog.enabled) KReaderLog.debug("UnReadingButton OnClickListener to server");
                            //server update
                            AsyncLastReadingPointService.register(
                                    BookDetailViewActivity.this,
                                    uuid,
                                    new LastReadingPointSync.RegisterCallback(){
                                        @Override
                                        public void onSuccess() {
                                            //Nothing
                                        }
                                        @Override
                                        public void onFailure() {
                                            //Nothing
                                        }
                                    });
                        }

                    }

                    // The progress text is built from getFontSize, the same value showPercent
                    // displays, and it is refreshed even when the save failed.
                    TextView txtViewerProgress = (TextView) findViewById(R.id.txtViewerProgress);
                    txtViewerProgress.setText(String.format(AppStrings.PROGRESS_FORMAT, book.getFontSize()));
                    updateButtonState(4);
                }
            }
        });
    }

    /**
     * Locks list taps, then runs MinimumVersionCheckTask on the thread pool with a
     * PurchaseResultListener that carries the book, the store and the external flag; startReading
     * or another path that ends the open releases the lock.
     */
    private void openBookAsync(BookInfoSource book, BookshelfStore2 bookShelf, boolean isExternal) {
        clickLocked = true;
        PurchaseResultListener listener = new PurchaseResultListener(this, isExternal, book, bookShelf);
        new MinimumVersionCheckTask(BookDetailViewActivity.this, listener).executeOnThreadPool(new Void[0]);
    }

    /**
     * Rewires the four button listeners; buildButtons calls this on every refresh, so each refresh
     * replaces the previous listeners.
     */
    private void initViews() {
        setupMoveToExternalButton();
        setupMoveToCustomButton();
        setupUnreadButton();
        setupFinishedButton();
    }

    /**
     * Builds a non-cancelable confirm dialog whose optional cancel button only closes it; both ids
     * are string resources, and the caller shows the returned builder.
     */
    private AlertDialog.Builder createConfirmDialog(Context context, final int messageResource,
            final int positiveResource, boolean withCancel, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(messageResource);
        if (withCancel) {
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        }
        builder.setPositiveButton(positiveResource, listener);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Asks for confirmation and then cancels the book's download, passing this activity as the
     * listener.
     */
    private void confirmAction(final BookInfoSource item) {
        DialogUtils.showPositiveNegative(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                BookDownloadManager.cancelWithListener(item.getVersion(), accessInfo, BookDetailViewActivity.this);
            }
        });
    }

    /**
     * Refreshes the book from the server into the given store, repaints the size and layout, and
     * reloads the book by its version; startReading falls back to this when startSync throws.
     */
    private void openBook(BookInfoSource book, BookshelfStore2 bookShelf) {
        book.updateFromServer(this, bookShelf);

        showSize();

        updateBookState();

        updateCurrentBook(book.getVersion());
    }

    /* package */ final void checkAndOpenBook(final BookInfoSource book) {

        // Needs a network and only shows a toast when offline. After the confirm dialog, the
        // callback shows a notice, stores the open with the current isFromMyBooks value, clears
        // that flag, and opens at once when isSkinBundled is false. Otherwise shelf choice comes
        // next: directly with no shelf when isAlwaysTrue holds, or through
        // SelectingBookshelfActivity, whose result reaches onActivityResult and ShelfAssignTask.
        if (NetworkUtils.isNetworkAvailable(this)) {
            NetworkUtils.ActionCallback callback = new NetworkUtils.ActionCallback(){
                @Override
                public void onAction(){
                    Notifier.show(BookDetailViewActivity.this,  getText(R.string.downloading_toast), getClass().getName(), getText(R.string.bookstorage_migration_post_action));
                    pendingAction = new BookOpener(book, isFromMyBooks);
                    isFromMyBooks = false;
                    boolean isDownloaded = bookRepository.isSkinBundled(book.getVersion());
                    if (!isDownloaded) {
                        pendingAction.execute();
                        clickLocked = false;
                        return;
                    }
                    
                    String uuid = book.getVersion();

                    boolean sampleReading = AppPreferences.isAlwaysTrue(BookDetailViewActivity.this);
                    if(sampleReading) {
                        assignBookshelf(uuid, null);
                    } else {
                        Intent intent = new Intent(getApplication(), SelectingBookshelfActivity.class);
                        intent.putExtra("gridBookUuid", uuid);
                        startActivityForResult(intent, REQUEST_CODE_SELECT_BOOKSHELF);
                    }
                }
            };
            NetworkUtils.showConfirmDialog(this, canHandleAction(book), callback);
        } else {
            Toast.makeText(BookDetailViewActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /* package */ final void handleReadStart(final BookInfoSource book, final BookshelfStore2 bookShelf){
        // With the skip-dialog setting on, a pending return from the reader opens the viewer at
        // once, and otherwise a cleanup dialog asks first. With the setting off, the comic-viewer
        // download state starts a download and releases the click lock, and otherwise the viewer
        // opens directly. The store is cast to BookDatabase for the helper calls, so it must be
        // one or the cast throws.
        final boolean skipFlag = EpubDownloadHelper.isSkipDialogEnabled(this);

        if (skipFlag){
            final boolean fromReaderFlag = FinishReadingActivity.consumeReturnPending();
            if(fromReaderFlag) {
                openMyBookList(book.getVersion());
                openBookViewer(book, bookShelf);

             }else{
                 View dialogView = EpubDownloadHelper.createCleanupDialogView(this);

                 AlertDialog.Builder dialog=new AlertDialog.Builder(this);
                 dialog.setView(dialogView);
                 dialog.setPositiveButton(R.string.button_ok, null);
                 dialog.setNegativeButton(R.string.dialog_cancel, null);
                 dialog.setCancelable(false);
                 // The button's click listener is replaced after show, which stops AlertDialog
                 // from closing the dialog on its own when OK is pressed.
                 final AlertDialog d = dialog.create();
                 d.show();
                 d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EpubDownloadHelper.CleanupDialogListener(this, d, book, (BookDatabase) bookShelf){
                     @Override
                     public void onClick(View view) {
                         RadioGroup radioGroup = (RadioGroup) d.findViewById(R.id.download_select_radio_group);
                         int id=radioGroup.getCheckedRadioButtonId();
                         // Both choices end in super.onClick; only "Read" (close_btn) opens the viewer
                         // first, and the list entry is opened before the viewer.
                         if (id == R.id.close_btn) {
                             BookDetailViewActivity.this.openMyBookList(book.getVersion());
                             BookDetailViewActivity.this.openBookViewer(book, bookShelf);
                             super.onClick(view);
                         } else {
                             super.onClick(view);
                         }
                     }
                 });
             }
         }else{
             if (AppPreferences.isComicViewerDownloadState(this)) {
                 EpubDownloadHelper.startDownload(this, book, (BookDatabase) bookShelf);
                 clickLocked = false;
             } else {
                 openMyBookList(book.getVersion());
                 openBookViewer(book, bookShelf);
             }
         }
    }

    /**
     * Without a download entry the viewer opens straight away. With one, BookDownloadTask runs
     * serially for that entry's storage type; an error result shows a maintenance toast or a
     * connection-failure toast, and completion does nothing more here.
     */
    private void checkBookMaintenance(final BookInfoSource book) {
        BookEntry bookEntry = BookDownloadManager.getBookDownload(book.getVersion());
        if (bookEntry == null) {
            openBookViewer(book, bookRepository);
        } else {
            new BookDownloadTask(this, book.getVersion(), bookEntry.getStorageType(), new BookDownloadTask.ResultListener() {
                @Override
                public void onComplete() {
                }
                @Override
                public void onResult(ApiResultCode errorCode) {
                    int message = (errorCode == ApiResultCode.SERVER_MAINTENANCE) ? R.string.title_maintenance : R.string.message_connect_failed; 
                        Toast.makeText(BookDetailViewActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }).executeSerially(new Void[0]);
        }
    }

    /**
     * Builds the contributor line from the tags array; an empty array or an empty first tag hides
     * the whole container.
     */
    private void showContributors() {
        TextView txtAuthors = (TextView) findViewById(R.id.txtAuthors);
        View containerAuthors = (LinearLayout) findViewById(R.id.containerAuthors);

        StringBuilder s = new StringBuilder();

        String[] tags = book.getTags();
        int length = tags.length;
        if (length <= 0) {
            containerAuthors.setVisibility(View.GONE);
            return;
        }

        boolean isNotVisible = TextUtils.isEmpty(tags[0]);
        if (isNotVisible) {
            containerAuthors.setVisibility(View.GONE);
            return;
        }

        containerAuthors.setVisibility(View.VISIBLE);

        // Entries come in groups of three: role, name, unused
        for (int i = 0; i + 2 < tags.length; i += 3) {
            // The i + 2 bound skips a trailing group that has fewer than three entries. For tags
            // {r, A, x, "", B, y} the text is A, ROLE_OPEN, r, ROLE_CLOSE, AUTHOR_SEPARATOR, B,
            // because an empty role adds no brackets.
            if (i > 0) s.append(AppStrings.AUTHOR_SEPARATOR);

            s.append(tags[i + 1]);

            isNotVisible = TextUtils.isEmpty(tags[i]);

            if (!isNotVisible) {
                s.append(AppStrings.ROLE_OPEN);
                s.append(tags[i]);
                s.append(AppStrings.ROLE_CLOSE);
            }
        }

        txtAuthors.setText(s.toString());
    }

    /**
     * A selected book only gets an OK notice. Otherwise the book's page is fetched; on success
     * fetchDetails fills the book from the JSON and the content, and an EpubException is sent to
     * the same error dialog as a failed fetch.
     */
    private void showDownloadDialog(final String uuid, final Context context, final BookInfoSource book) {
        if (book.isSelected()) {
            new AlertDialog.Builder(context)
                .setMessage(R.string.msg_book_mrk_select)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning false for back lets the dialog handle that key, and true
                        // consumes every other key; with setCancelable(false), back still does not
                        // close it.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                        return true;
                    }
                })
                .setCancelable(false)
                .show();

        } else {
            // Start to download a book.
            ChapterNavigator.fetchPage(uuid, context, new DownloadBookTask.DownloadListener() {
                @Override
                public void onDownloaded(JSONObject book_info, EpubContent product_info) {
                    // The book's details are filled in from the answer.
                    try {
                        book.fetchDetails(null, book_info, BookDetailViewActivity.this, product_info);
                    } catch (EpubException e) {
                        e.printStackTrace();
                        onDownloadFailed();
                    }
                }

                @Override
                public void onDownloadFailed() {
                    Dialog d = new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.msg_get_product_error))
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            }).create();

                    d.setCancelable(false);
                    d.show();
                }
            });
        }
    }

    /**
     * Loads the thumbnail into the cover at the image view's layout-param size, opens a full-width
     * preview of the cover path on tap, and shows the overlay layer only for a completed book.
     */
    private void setupCover() {
        ImageView imgCover = (ImageView) findViewById(R.id.imgCover);
        LinearLayout coverLayer = (LinearLayout) findViewById(R.id.coverLayer);
        Rect coverRect = new Rect(0, 0, imgCover.getLayoutParams().width, imgCover.getLayoutParams().height);

        if (book == null) {
            return;
        }

        BookImageCache.loadPermanentWithRect(bookId, book.getThumbnailUrl(), imgCover, this, null, coverRect, false);
        imgCover.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new CoverPreviewDialog(BookDetailViewActivity.this).setCoverPath(book.getCoverPath()).getSelf().showFullWidth();
            }
        });

        boolean overlayVisible = book.isCompleted();
        if (overlayVisible) {
            coverLayer.setVisibility(View.VISIBLE);
        } else {
            coverLayer.setVisibility(View.GONE);
        }
    }

    /* package */ final void openBookViewer(final BookInfoSource book, final BookshelfStore2 bookShelf){
        // A completed book goes straight to startReading. Any other book first queues an
        // UpdateBooksTask with single-entry rank, hidden and thumbnail maps keyed by its version.
        // Both paths read the book again from the given store by version, so startReading receives
        // the stored copy rather than the object passed in.
        if(book.isCompleted()){
            ((ApplicationStatus)getApplication()).markRestartRequested();
            startReading(bookShelf.getBook(book.getVersion()), bookShelf);
        } else {
            HashMap<String, String> ranks = new HashMap<String, String>();
            ranks.put(book.getVersion(), book.getRank().toString());

            HashMap<String, Boolean> hiddens = new HashMap<String, Boolean>();
            hiddens.put(book.getVersion(), book.isHidden());

            HashMap<String, String> thumbnails = new HashMap<String, String>();
            thumbnails.put(book.getVersion(), book.getThumbnailUrl());

            UpdateBooksTask.start(true, false, this, false, ranks, hiddens, thumbnails);

            ((ApplicationStatus)getApplication()).markRestartRequested();
            startReading(bookShelf.getBook(book.getVersion()), bookShelf);
        }
    }

    /**
     * Puts the book's local path value into both title views and makes the toolbar's back arrow
     * close the screen.
     */
    private void setupToolbar()
    {
        final TextView txtViewerBookTitle = (TextView) findViewById(R.id.txtViewerBookTitle);
        txtViewerBookTitle.setText(book.getLocalPath(this));
        
        TextView txtBookTitle = (TextView) findViewById(R.id.txtBookTitle);
        txtViewerBookTitle.setText(book.getLocalPath(this));
        txtBookTitle.setText(book.getLocalPath(this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_bookdetailview);

        // toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    
    /**
     * Stores the link flag, the book and the store in static fields; the next onResume opens that
     * book through openBookViewer when isFromLink is true.
     */
    public static void setSharedData(boolean isFromLink, BookInfoSource book, BookshelfStore2 bookShelf) {
            fromLink = isFromLink;
            currentBook = book;
            currentBookShelf = bookShelf;
    }    

    /**
     * Leaves the view untouched when the created date is null, and otherwise shows it as a short
     * date.
     */
    private void showPublishDate() {
        Date datet = book.getCreatedDate();
        if (datet == null) return;

        TextView txtPublishedDate = (TextView) findViewById(R.id.txtPublishedDate);
        txtPublishedDate.setText(FormatUtils.formatShortDate(book.getCreatedDate(), this));
    }

    /**
     * Reduced layout: hides the move, shadow, finished, unread and divider views and shows the
     * external area. Used when an active download has completed and when this book's download is
     * cancelled.
     */
    private void hideUnusedViews(){
        
        View layoutExternal = findViewById(R.id.ll_external);
        
        View viewMoveToExternal = findViewById(R.id.viewMoveToExternal);
        viewMoveToExternal.setVisibility(View.GONE);
        
        View layoutBookDetailShadow = findViewById(R.id.layoutBookDetailShadow);
        layoutBookDetailShadow.setVisibility(View.GONE);
        
        View layoutFinished = findViewById(R.id.layoutFinished);
        layoutFinished.setVisibility(View.GONE); 
        
        View layoutUnread = findViewById(R.id.layoutUnread);
        layoutUnread.setVisibility(View.GONE);        

        View viewButtonDivider = findViewById(R.id.viewButtonDivider);
        viewButtonDivider.setVisibility(View.GONE);  
        
        View viewembedListDivider = findViewById(R.id.viewembedListDivider);
        viewembedListDivider.setVisibility(View.GONE);   
        
        layoutExternal.setVisibility(View.VISIBLE);
        
    }

    /**
     * Container for the series rows; showResultList hands it to updateList.
     */
    private static final int ID_LIST_VIEW = R.id.book_detail_list_layout;
    /**
     * Cancel button that showBookDetails shows or hides.
     */
    private static final int ID_BUTTON_DOWNLOAD_CANCEL = R.id.book_detail_button_download_cancel;

    private SQLiteDatabase db;
    private BookDatabase bookDatabase;

    /**
     * The banner appears only for rating codes 201, 202, 203 or 209 on the Bw build variant. The
     * subtitle panel is hidden for a null subtitle and otherwise filled and shown.
     */
    private void updateBannerVisibility() {
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.book_detail_layout_banner);
        boolean valid = isBannerStatus(book.getRating());
        if (valid && BuildVariant.isBwBuild()) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
        String subtitle = book.getSubtitle();
        if (subtitle == null) {
            findViewById(R.id.book_detail_subtitle_panel).setVisibility(View.GONE);
        } else {
            showSubtitle();
            findViewById(R.id.book_detail_subtitle_panel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the row's progress bar by book id and ignores books that have no row in the list.
     */
    private void setProgressVisibility(ViewGroup listView, String bookId, int visibility) {
        ProgressBar progressBar = (ProgressBar) findChildByTitle(listView, bookId, R.id.book_progress);
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(visibility);
    }

    /**
     * The title view shows the sort key; a null key leaves the view unchanged.
     */
    private void showTitle() {
        String title = book.getSortKey();
        if (title == null) {
            return;
        }
        TextView bookTitleText = (TextView) findViewById(R.id.book_detail_book_title);
        bookTitleText.setText(book.getSortKey());
    }

    /**
     * A non-GONE state puts a fresh progress bar from BookDownloadManager into the row and hides
     * its list frame, except in the shown book's own row, which keeps its frame as updateList also
     * does. A GONE state restores the list frame. A row without a progress frame is left alone.
     */
    private void updateSectionView(ViewGroup listView, String bookId, int visibility) {
        LinearLayout progressLayout = (LinearLayout) findChildByTitle(listView, bookId, R.id.progress_layout);
        LinearLayout progressFrame = (LinearLayout) findChildByTitle(listView, bookId, R.id.progress_frame);
        LinearLayout newLayout = (LinearLayout) findChildByTitle(listView, bookId, R.id.list_frame);
        if (progressFrame == null) {
            return;
        }
        if (visibility != View.GONE) {
            if (bookId.equals(this.bookId)) {
                return;
            }
            progressLayout.removeAllViews();
            progressLayout.addView(BookDownloadManager.getProgressBar(this, bookId), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressFrame.setVisibility(View.VISIBLE);
            newLayout.setVisibility(View.GONE);
            return;
        }
        progressFrame.setVisibility(View.GONE);
        newLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the series entries for this book and hands them to updateList. A null or empty list,
     * or an empty result after it passes through the one-entry map under "result", only hides the
     * loading indicator.
     */
    private void showResultList() {
        boolean isEmpty;
        int localCount;
        List<BookEntry> list = this.bookRepository.getSeriesBooks(this.bookId);
        HashMap<String, Object> params = new HashMap<>();
        if (list == null) {
            hideProgress();
            return;
        }
        isEmpty = list.isEmpty();
        if (isEmpty || list.size() <= 0) {
            hideProgress();
            return;
        }
        params.put("result", list);
        isEmpty = params.isEmpty();
        if (isEmpty || !params.containsKey("result")) {
            hideProgress();
            return;
        }
        Object localResult = params.get("result");
        if (localResult == null) {
            hideProgress();
            return;
        }
        List localBooks = (List) params.get("result");
        localCount = localBooks.size();
        if (localCount <= 0) {
            hideProgress();
            return;
        }
        updateList(localBooks, ID_LIST_VIEW);
    }

    /**
     * Progress layout: disables storage actions, hides the sample, purchase, error, toolbar and
     * cancel views, and puts a fresh progress bar into the progress frame. The cancel button is
     * shown for a locked book or a non-hidden book. For a hidden book with progressive start on,
     * the cancel button stays hidden and the toolbar is shown; otherwise cancel is shown.
     */
    private void showBookDetails() {
        updateStorageButtons(0);
        findViewById(R.id.book_detail_sample_reading_book_btn).setVisibility(View.GONE);
        findViewById(R.id.book_detail_purchase_panel).setVisibility(View.GONE);
        findViewById(R.id.book_detail_error_text).setVisibility(View.GONE);
        findViewById(R.id.book_detail_tool_bar).setVisibility(View.GONE);
        findViewById(R.id.book_detail_button_download_cancel).setVisibility(View.GONE);
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.book_detail_progress);
        LinearLayout progressFrame = (LinearLayout) progressLayout.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.VISIBLE);
        progressFrame.removeAllViews();
        progressFrame.addView(BookDownloadManager.getProgressBar(this, bookId), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View btnDownloadCancel = findViewById(ID_BUTTON_DOWNLOAD_CANCEL);
        boolean locked = this.book.isLocked();
        if (locked) {
            btnDownloadCancel.setVisibility(View.VISIBLE);
            return;
        }
        boolean hidden = this.book.isHidden();
        if (!hidden) {
            btnDownloadCancel.setVisibility(View.VISIBLE);
            return;
        }
        boolean startState = AppPreferences.isProgressiveStartState(this);
        if (startState) {
            btnDownloadCancel.setVisibility(View.GONE);
            findViewById(R.id.book_detail_button_layout).findViewById(R.id.book_detail_tool_bar).setVisibility(View.VISIBLE);
            return;
        }
        btnDownloadCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the extension text, or an empty string when the extension is null.
     */
    private void showSubtitle() {
        TextView subtitleView = (TextView) findViewById(R.id.book_detail_subtitle);
        StringBuilder builder = new StringBuilder();
        String extension = this.book.getExtension();
        subtitleView.setText(builder.append(extension != null ? book.getExtension() : "").toString());
    }

    /**
     * Error layout: hides the sample, purchase, progress-bar and toolbar views, and shows the
     * progress area with the cancel button and the centred error text.
     */
    private void showErrorState() {
        updateStorageButtons(0);
        findViewById(R.id.book_detail_sample_reading_book_btn).setVisibility(View.GONE);
        findViewById(R.id.book_detail_purchase_panel).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.book_detail_tool_bar).setVisibility(View.GONE);
        findViewById(R.id.book_detail_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.book_detail_button_layout).findViewById(R.id.book_detail_button_download_cancel).setVisibility(View.VISIBLE);
        TextView errorText = (TextView) findViewById(R.id.book_detail_error_text);
        errorText.setVisibility(View.VISIBLE);
        errorText.setGravity(Gravity.CENTER);
    }

    /**
     * Fills the purchase-date view from getDeletedDate; a null date leaves the view unchanged.
     */
    private void showDate() {
        Date date = this.book.getDeletedDate();
        if (date == null) {
            return;
        }
        TextView dateText = (TextView) findViewById(R.id.book_detail_purchase_date);
        dateText.setText(FormatUtils.formatShortDate(this.book.getDeletedDate(), this));
    }

    /**
     * Shows the size panel with the download size formatted in megabytes. A size of 0 returns
     * early, so a panel shown by an earlier call stays visible.
     */
    private void showSize() {
        long downloadSize = this.book.getDownloadSize(this);
        if (downloadSize == 0L) {
            return;
        }
        findViewById(R.id.book_detail_button_size_panel).setVisibility(View.VISIBLE);
        TextView sizeText = (TextView) findViewById(R.id.book_detail_button_download_now);
        sizeText.setText(FormatUtils.formatMegabytes(this.book.getDownloadSize(this)));
    }

    /**
     * A null author kana hides its panel. A non-null value is written into the view, but the panel
     * is not made visible again if it was hidden before.
     */
    private void showAuthor() {
        String authorKana = this.book.getAuthorKana();
        if (authorKana == null) {
            findViewById(R.id.book_detail_author_kana_panel).setVisibility(View.GONE);
            return;
        }
        TextView authorText = (TextView) findViewById(R.id.book_detail_author_kana);
        authorText.setText(this.book.getAuthorKana());
    }

    /**
     * Shows reading progress from getFontSize. -1 with no file path shows 0, values 0 to 100 are
     * shown as they are, and anything else shows emptyPercent; 42 shows 42 in percentFormat, while
     * 150, or -1 with a path, shows the empty form. On the Th build outside a Japanese locale the
     * text is made smaller first.
     */
    private void showPercent() {
        int percent = this.book.getFontSize();
        TextView percentView = (TextView) findViewById(R.id.book_detail_percent);
        if (BuildVariant.isThBuild() && !LocaleUtils.isJapanese()) {
            percentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.shop_text_size_small));
        }
        String percentFormat = AppStrings.percentFormat;
        if (percent == -1 && EpubTextUtils.isNullOrEmpty(this.book.getFilePath())) {
            percentView.setText(String.format(percentFormat, Integer.valueOf(0)));
            return;
        }
        if (percent >= 0 && percent <= 100) {
            percentView.setText(String.format(percentFormat, Integer.valueOf(percent)));
            return;
        }
        percentView.setText(String.format(AppStrings.emptyPercent));
    }

    /**
     * Runs ShelfAssignTask on the thread pool; the second argument is the delimited shelf id
     * string returned by the shelf picker.
     */
    private void executeLoad(String id, String filePath) {
        new ShelfAssignTask(id, filePath).executeOnThreadPool(new Void[0]);
    }

    // 指定行数に収まらない場合、テキストの途中を「…」で省略して表示する
    private void applyEllipsis(final ViewGroup parent, final int viewId, final String fullText, final int targetLines) {
        final TextView target = (TextView) parent.findViewById(viewId);
        if (target == null) {
            return;
        }
        // The text is fitted after layout, once the view has a width. A pass with width 0 returns
        // and waits for the next layout, and the listener removes itself after it has set the
        // text.
        final ViewTreeObserver observer = target.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = target.getMeasuredWidth();
                if (width <= 0) {
                    return;
                }
                TextPaint paint = target.getPaint();
                StaticLayout staticLayout = new StaticLayout(fullText, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                int end;
                // Text that fits, and any one-line target, is set whole and left to the view's
                // middle ellipsis.
                if (staticLayout.getLineCount() <= targetLines) {
                    BookDetailViewActivity.this.setTextOrHide(parent, viewId, fullText);
                    target.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    observer.removeOnGlobalLayoutListener(this);
                    return;
                } else if (targetLines == 1) {
                    BookDetailViewActivity.this.setTextOrHide(parent, viewId, fullText);
                    target.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    observer.removeOnGlobalLayoutListener(this);
                    return;
                }
                // For more lines, the head ends two characters before the end of line targetLines
                // - 2, and the tail is as many final characters as fit into one line's width. With
                // targetLines 2, a first line ending at 20 and breakText measuring 15, the text is
                // characters 0 to 17, then the ellipsis, then the last 15 characters.
                int secondLast = staticLayout.getLineEnd(targetLines - 2);
                // A line end below 2 would make the cut negative, so the head is empty in that
                // case.
                if (secondLast < 2) {
                    end = 0;
                } else {
                    end = staticLayout.getLineEnd(targetLines - 2) - 2;
                }
                int lastBitLen = paint.breakText(fullText, 0, fullText.length(), false, width, null);
                String lastBit = fullText;
                String newText = fullText.substring(0, end) + "…" + lastBit.substring(lastBit.length() - lastBitLen);
                BookDetailViewActivity.this.setTextOrHide(parent, viewId, newText);
                observer.removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Does nothing once the loading indicator is hidden. Otherwise it finds the book's row,
     * restores its list frame, hides its progress bar and colours its title by whether the
     * download succeeded.
     */
    private void updateSection(String title, boolean downloaded) {
        boolean loading = isLoadingVisible();
        if (!loading) {
            return;
        }
        ViewGroup listView = (ViewGroup) findViewById(R.id.book_detail_list_layout);
        ViewGroup itemView = (ViewGroup) findChildByTitle(listView, title, R.id.book_detail_item);
        if (itemView == null) {
            return;
        }
        updateSectionView(listView, title, View.GONE);
        setProgressVisibility(listView, title, View.GONE);
        setTextColorByState(itemView, R.id.book_detail_title, downloaded);
    }

    /**
     * Builds a new BookDatabase on the activity's database for each lookup, whereas findBook2
     * reuses bookRepository.
     */
    private BookInfoSource findBook(String id) {
        BookDatabase repo = new BookDatabase(this, this.database);
        return repo.findBook(id);
    }

    /**
     * Scans direct children whose id is book_detail_item and compares the text of each one's
     * book_detail_id view with the id. It returns the requested view from the first match, or null
     * when no row matches.
     */
    private View findChildByTitle(ViewGroup parent, String id, int resId) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getId() == R.id.book_detail_item) {
                TextView idTextView = (TextView) child.findViewById(R.id.book_detail_id);
                if (id.equals(idTextView.getText().toString())) {
                    return child.findViewById(resId);
                }
            }
        }
        return null;
    }

    /**
     * Static bridge to the private updateSummaryView, so code outside this class can fill a row's
     * summary views for a given activity.
     */
    public static void updateDetailViews(BookDetailViewActivity activity, BookInfoSource book,
                                         LinearLayout authorKanaPanel, LinearLayout authorKana,
                                         TextView contentText, ViewGroup btnDownload, StoreProduct storeProduct) {
        activity.updateSummaryView(book, authorKanaPanel, authorKana, contentText, btnDownload, storeProduct);
    }

    /**
     * Hides the loading indicator; once it is hidden, updateSection does nothing.
     */
    private void hideProgress() {
        findViewById(R.id.indicator_progress).setVisibility(View.GONE);
    }

    /**
     * Clears the download-related views: cancel button, toolbar, progress area, progress bar,
     * error text and the next-time purchase button.
     */
    private void hideDetailViews() {
        findViewById(R.id.book_detail_button_download_cancel).setVisibility(View.GONE);
        findViewById(R.id.book_detail_tool_bar).setVisibility(View.GONE);
        findViewById(R.id.book_detail_progress).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.book_detail_error_text).setVisibility(View.GONE);
        findViewById(R.id.next_time_purchase_book_btn).setVisibility(View.GONE);
    }

    // バナー表示対象のステータスかどうか
    private boolean isBannerStatus(int status) {
        if (status == 209) {
            return true;
        }
        // 201, 202 and 203 break to the final return true and 209 is caught before the switch, so
        // exactly four codes return true.
        switch (status) {
            case 201:
            case 202:
            case 203:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns BookDownloadManager.isCompleted for the id. Callers read true as a finished
     * download, so onCancelButton and list taps then do nothing.
     */
    private boolean checkFormat(String fileName, ProductInfo.ProductType fileType) {
        return BookDownloadManager.isCompleted(fileName);
    }

    private boolean isLoadingVisible() {
        int visibility = findViewById(R.id.indicator_progress).getVisibility();
        return visibility == View.VISIBLE;
    }

    /** The ticket ratings (201, 202, 203, 209) that the shelf and list rows mark too. */
    private static boolean isSuccessCode(Integer rating) {
        // A null rating returns false before any unboxing, so it cannot throw.
        return rating != null && (rating == 201 || rating == 202 || rating == 203 || rating == 209);
    }

    /**
     * For one of the four codes on the Bw build, hides the rating view, shows the status view and
     * fits the product title into one line. Otherwise a completed book shows the rating view with
     * a one-line title, and any other book hides both views and allows two lines. The title view
     * is looked up inside topL2 by a fixed id.
     */
    private void updateSummaryView(BookInfoSource book,
			LinearLayout RatingView, LinearLayout bookStatusView,
			TextView bookStatusTextView, ViewGroup topL2,StoreProduct item){
    	LinearLayout resumeView = bookStatusView;
    	if (isSuccessCode(book.getRating())) {
    		
			if (BuildVariant.isBwBuild()) {
				RatingView.setVisibility(View.GONE);
				resumeView.setVisibility(View.VISIBLE);
				bookStatusTextView.setMaxLines(1);
            	applyEllipsis(topL2, 2131296314, item.getTitle(), 1);
				return;
			}
		}
        if (book.isCompleted()) {
        	RatingView.setVisibility(View.VISIBLE);
        	resumeView.setVisibility(View.GONE);
			bookStatusTextView.setMaxLines(1);
        	applyEllipsis(topL2, 2131296314, item.getTitle(), 1);
        }else{
        	RatingView.setVisibility(View.GONE);
        	resumeView.setVisibility(View.GONE);
			bookStatusTextView.setMaxLines(2);
        	applyEllipsis(topL2, 2131296314, item.getTitle(), 2);
		}
    }
    private BookInfoSource findBook2(String bookId) {
        return bookRepository.findBook(bookId);
    }
    /**
     * Ignores null and locked books. A completed book first confirms its course entry: a login
     * failure opens login, any other failure marks the list and closes the screen, and a state
     * update opens the book. Available books open with the flag true; others need a network and
     * open with the flag false, and offline only a toast is shown.
     */
    private void openBookContent(BookInfoSource book) {
        if (book == null) {
            return;
        }
        if (book.isLocked()) {
            return;
        }
        if (book.isCompleted()) {
            SubscriptionUtil.confirmEntry(this, book.getVersion(),
                    new Handler(),
                    new CourseStatusManager.StatusListener() {
                        @Override
                        public void onResultsUpdated(HashMap map) {
                            CourseStatusManager csm = new CourseStatusManager();
                            CourseStatusManager.EntryResult result;
                            result = csm.firstFailure(map);
                            if (CourseStatusManager.EntryResult.LOGIN_FAILED == result) {
                                AppInitializer.startLoginActivity(BookDetailViewActivity.this);
                                return;
                            }
                            result = csm.firstFailure(map);
                            if (result != null) {
                            	MyBookListActivity.markRefreshNeeded();
                                BookDetailViewActivity.this.finish();
                                return;
                            }
                        }

                        @Override
                        public void onStatesUpdated(HashMap map) {
                            if (book.isAvailable(BookDetailViewActivity.this)) {
                                openBookAsync(book, bookRepository, true);
                            } else if (NetworkUtils.isNetworkAvailable(BookDetailViewActivity.this)) {
                                openBookAsync(book, bookRepository, false);
                            } else {
                                Toast.makeText(BookDetailViewActivity.this, 2131755648, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
            return;
        }

        if (book.isAvailable(this)) {
            openBookAsync(book, bookRepository, true);
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            openBookAsync(book, bookRepository, false);
        } else {
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * A sample book clears the blank screen and opens in the viewer, through the loader when it is
	 * purchased and DrmUnitUtils.unitExists holds. A new, locked or bookmarked book, or any book
	 * while offline, starts a sync, unless it is selected, in which case only a notice appears.
	 * Any other book opens in the viewer directly.
	 */
	private void startReading(BookInfoSource book,BookshelfStore2 bookShelf) {
        if (book.isSample()) {
            BlankScreenHelper.setBlankScreen(this, false);
            ApplicationStatus.class.cast(getApplication()).markRestartRequested();
        	String dialogTitle = getString(2131755416);
        	boolean usePayWallWebView = book.isPurchased();
        	if (usePayWallWebView && DrmUnitUtils.unitExists(this, book)) {
				BookshelfLoaderCallbacks.start(getSupportLoaderManager(), this, bookShelf, book, dialogTitle);
			} else {
				BookshelfViewPagerActivity.openBookViewer(book, bookShelf, this, dialogTitle);
			}
        } else if (book.isNew() || book.isLocked() || book.isBookmarked()
        		|| !NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if(book.isSelected()) {
            	 AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(2131755282);
                 builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss(); // 閉じる
                     }
                 });
                 builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                     @Override
                     public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                         if(keyCode == KeyEvent.KEYCODE_BACK) {
                             return false;
                         }
                         return true ;
                     }
                 });
                 builder.setCancelable(false);
                 builder.show();
            }else {
                try {
                    book.startSync(bookShelf, this,fromLink);
                } catch (EpubException e) {
                    if(book.isNew()){
                    	return;
                    }
                	openBook(book, bookShelf);
                	ApplicationStatus.class.cast(getApplication()).markRestartRequested();
                }
			}
        } else {
            // When logging is enabled, a non-cancelable titled dialog is also shown before the
            // viewer opens.
            if (KReaderLog.enabled) {
                new AlertDialog.Builder(this)
                        .setTitle("\u53e4\u3044\u30e9\u30a4\u30bb\u30f3\u30b9\u30e6\u30cb\u30c3\u30c8")
                        .setCancelable(false).show();
            }
            BookshelfViewPagerActivity.openBookViewer(book, bookShelf, this, null);
        }
        clickLocked = false;
    }

    /**
     * For the shown book's id, replaces book with a fresh copy from the database. For any other id
     * it only refreshes that stored record and leaves book as it is.
     */
    private void updateCurrentBook(String bookUuid) {
        if (bookUuid.equals(bookId)) {
            book = bookRepository.findBook(bookId);
        }else{
        	bookRepository.refreshBook(bookRepository.findBook(bookUuid));
        }
    }

	/**
	 * BookInfoUpdateTask callback; on a reading-point error the screen is repainted from the
	 * database, just as on success.
	 */
	@Override
	public void showReadingPointError() {
		refreshBookDetail();
	}

	@Override
	public void showBookmarkError() {
	}

	/**
	 * Enables or disables two button pairs by a numeric state. States 0 and 3 disable the first
	 * pair, and 1 and 2 enable it only while external storage is mounted. States 4 to 7 set the
	 * second pair and their text colours: 4 enables only the second button, 5 only the first, 6
	 * both and 7 neither. Any other value does nothing.
	 */
	public void updateButtonState(int state) {
		TextView deleteTv = (TextView) findViewById(2131296604);
		TextView openTv = (TextView) findViewById(2131296438);

		switch (state) {
		case 0:
			findViewById(2131296380).setEnabled(false);
			findViewById(2131296383).setEnabled(false);
			break;
		case 1:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				findViewById(2131296380).setEnabled(true);
				findViewById(2131296383).setEnabled(true);
			} else {
				findViewById(2131296380).setEnabled(false);
				findViewById(2131296383).setEnabled(false);
			}
			break;
		case 2:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				findViewById(2131296380).setEnabled(true);
				findViewById(2131296383).setEnabled(true);
			} else {
				findViewById(2131296380).setEnabled(false);
				findViewById(2131296383).setEnabled(false);
			}
			break;
		case 3:
			findViewById(2131296380).setEnabled(false);
			findViewById(2131296383).setEnabled(false);
			break;
		case 4:
			findViewById(2131296602).setEnabled(false);
			deleteTv.setTextColor(getResources().getColor(2131099766));
			findViewById(2131296437).setEnabled(true);
			openTv.setTextColor(getResources().getColor(2131099949));
			break;
		case 5:
			findViewById(2131296602).setEnabled(true);
			deleteTv.setTextColor(getResources().getColor(2131099949));
			findViewById(2131296437).setEnabled(false);
			openTv.setTextColor(getResources().getColor(2131099766));
			break;
		case 6:
			findViewById(2131296602).setEnabled(true);
			deleteTv.setTextColor(getResources().getColor(2131099949));
			findViewById(2131296437).setEnabled(true);
			openTv.setTextColor(getResources().getColor(2131099949));
			break;
		case 7:
			findViewById(2131296602).setEnabled(false);
			deleteTv.setTextColor(getResources().getColor(2131099766));
			findViewById(2131296437).setEnabled(false);
			openTv.setTextColor(getResources().getColor(2131099766));
			break;
		default:
			break;
		}
	}

    /**
     * A null result is ignored once the superclass has run. For this book with the same product
     * type, the download controls replace the progress layout; separately, the list row whose id
     * matches the result's product id is restored as downloaded.
     */
    @Override
    public void onDownloadComplete(String bookUuid, BookEntry result) {
        super.onDownloadComplete(bookUuid, result);
        if (result == null) {
            return;
        }
        updateCurrentBook(bookUuid);
        if (bookUuid.equals(bookId)
        		&&accessInfo==result.getProductType()) {
        	hideDetailViews();
        	updateStorageButtons(1);
			updateButtonState(1);
			updateDownloadButtons();
			showDownloadButtons();
    		showSize();
        }
        if (bookUuid.equals(result.getProductId())
        		&&accessInfo==result.getProductType()) {
        	updateSection(bookUuid, true);
        }
    }

    /**
     * Mirrors onDownloadComplete, but returns to the open-button layout with storage actions
     * disabled and shows the row title in the disabled colour.
     */
    @Override
    public void onDownloadFailed(String bookUuid, BookEntry result) {
        super.onDownloadFailed(bookUuid, result);
        if (result == null) {
            return;
        }
        if (bookUuid.equals(bookId)
        		&&accessInfo==result.getProductType()) {
        	hideDetailViews();
        	updateStorageButtons(0);
			updateButtonState(0);
			showOpenButtons();
        }
        if (bookUuid.equals(result.getProductId())
        		&&accessInfo==result.getProductType()) {
        	updateSection(bookUuid, false);
        }
    }

    /**
     * Treats a finished cancel like a failed download, with the same id and product-type checks.
     */
    @Override
    public void onDownloadCancelComplete(String bookUuid, BookEntry result) {
        if (result == null) {
            return;
        }
        if (bookUuid.equals(bookId)
        		&&accessInfo==result.getProductType()) {
        	hideDetailViews();
        	updateStorageButtons(0);
			updateButtonState(0);
			showOpenButtons();
        }
        if (bookUuid.equals(result.getProductId())
        		&&accessInfo==result.getProductType()) {
        	updateSection(bookUuid, false);
        }
    }


    /**
     * 指定したリストのBook情報を画面にセットして表示する
     *
     * @param list
     */
    public void updateList(List list, final int contentLayout) {
        // Rebuilds the list: clears the container, sets the format label, and inflates one row for
        // each StoreProduct whose book is in the database. With isSafeSearchModeState on, books
        // whose description is a valid code get no row.
        LinearLayout content = (LinearLayout) findViewById(contentLayout);
        content.removeAllViews();

        String format = getString(R.string.format_string, book.getFormat());

        final TextView format_label = (TextView) findViewById(R.id.format_name);
        format_label.setText(format);

        for (Iterator it = list.iterator(); it.hasNext();) {
            StoreProduct productInfo = (StoreProduct) it.next();
            LayoutInflater layoutInflater = getLayoutInflater();
            ViewGroup group = null;
            ViewGroup view = (ViewGroup) layoutInflater.inflate(
                    R.layout.list_item_book, group);
            final String version = productInfo.getUuid();
            BookInfoSource book = bookRepository.getBook(version);
            if (book != null) {
                if (!AppPreferences.isSafeSearchModeState(this) || !StatusCodes.isValidCode(book.getDescription())) {
                    setTextColorByState(view, R.id.book_title, book.isAvailable(this));
                    setTextOrHide(view, R.id.book_id, version);
                    ImageView thumb = (ImageView) view.findViewById(R.id.book_image_thumbnail);
                    Rect size = new Rect(0, 0, thumb.getLayoutParams().width, thumb.getLayoutParams().height);
                    BookImageCache.loadCached(productInfo.getThumbnailUrl(), thumb, this, size, false, false);
                    content.addView(view);

                    TextView status_label = (TextView) view.findViewById(R.id.book_title);
                    LinearLayout status = (LinearLayout) view.findViewById(R.id.book_read);
                    LinearLayout fav = (LinearLayout) view.findViewById(R.id.book_favorite);
                    // The summary views are filled by DetailUpdateRunnable on a later turn of the
                    // message loop, after the row has been added.
                    new Handler().post(new DetailUpdateRunnable(this, book, fav, status, status_label, view, productInfo));

                    view.findViewById(R.id.book_control_buy).setVisibility(View.GONE);
                    view.findViewById(R.id.book_control_sample).setVisibility(View.GONE);
                    view.findViewById(R.id.book_control_read).setVisibility(View.GONE);
                    // Rows with an active download show the stop control and, except for the shown
                    // book, a live progress bar; queued rows show only the stop control.
                    if (BookDownloadManager.isDownloadActive(version, this.accessInfo)) {
                        // 表示中の本以外はリスト内にプログレスバーを出す
                        if (!version.equals(bookId)) {
                            if (view.findViewById(R.id.progress_container) != null) {
                                view.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.book_control).setVisibility(View.GONE);
                                ViewGroup progressbar_layout = (ViewGroup) view.findViewById(R.id.progress_layout);
                                progressbar_layout.removeAllViews();
                                progressbar_layout.addView(BookDownloadManager.getProgressBar(this, version), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                        if (view.findViewById(R.id.book_control_stop) != null) {
                            view.findViewById(R.id.book_control_stop).setVisibility(View.VISIBLE);
                        }
                    } else if (BookDownloadManager.isQueued(version, this.accessInfo)) {
                        if (view.findViewById(R.id.book_control_stop) != null) {
                            view.findViewById(R.id.book_control_stop).setVisibility(View.VISIBLE);
                        }
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tap order: ignored while locked; a notice for the recent-shelf
                            // container; a login prompt for non-new books that need one; nothing
                            // for a finished download; an open for idle books; a cancel for queued
                            // ones; and choice dialogs for active ones.
                            if (clickLocked) {
                                return;
                            }

                            int messageId = 0;
                            if (contentLayout == R.id.recent_myshelf) {
                                messageId = R.string.can_not_write_myshelf;
                            }
                            if (messageId != 0) {
                                Notifier.show(
                                        BookDetailViewActivity.this,
                                        getText(R.string.download_failed),
                                        getText(messageId),
                                        version);
                            }
                            final BookInfoSource loginBook = bookRepository.findBook(version);
                            final AlertDialog.Builder loginInfo = LoginPrompts.buildLoginDialog(BookDetailViewActivity.this, loginBook);
                            if (loginInfo != null) {
                                if (!loginBook.isNew()) {
                                    loginInfo.show();
                                    return;
                                }
                            }

                            final BookInfoSource book = findBook(version);
                            // checkFormat true means the download has already finished, so the tap
                            // does nothing.
                            if (checkFormat(book.getVersion(), accessInfo)) {
                                return;
                            }

                            if (BookDownloadManager.isDownloadActive(book.getVersion(), accessInfo)) {
                                //DL中
                            } else if (BookDownloadManager.isQueued(book.getVersion(), accessInfo)) {
                                //DL待ち中
                            } else {
                                openBookContent(book);
                                return;
                            }

                            // Only active or queued downloads get here; a queued one is cancelled
                            // and the tap ends.
                            if (!BookDownloadManager.isDownloadActive(book.getVersion(), accessInfo)) {
                                if (BookDownloadManager.isQueued(book.getVersion(), accessInfo)) {
                                    //ダウンロード停止
                                    BookDownloadManager.cancelWithListener(book.getVersion(), accessInfo, BookDetailViewActivity.this);
                                }
                                return;
                            }

                            // The cast requires the database to return a BookRecord. For an
                            // open-ready book with progressive start, the first choice stops the
                            // download and the second switches to the shelf and asks to confirm a
                            // cancel.
                            if (((BookRecord) book).isReadyToOpen(BookDetailViewActivity.this)
                                    && AppPreferences.isProgressiveStartState(BookDetailViewActivity.this)) {
                                DialogHelper.showChoiceDialog(
                                    BookDetailViewActivity.this,
                                    new DialogHelper.ChoiceCallback() {
                                        @Override
                                        public void onFirstChosen() {
                                            //ダウンロード停止
                                            BookDownloadManager.cancelWithListener(book.getVersion(), accessInfo, BookDetailViewActivity.this);
                                        }

                                        @Override
                                        public void onSecondChosen() {
                                            //本棚に切替
                                            BookDetailViewActivity.this.openMyBookList(book.getVersion());
                                            BookDetailViewActivity.this.confirmAction(book);
                                        }
                                    });
                                return;
                            }

                            // A non-hidden book, or progressive start off, goes to the maintenance
                            // check; otherwise the second choice shows the download dialog after
                            // switching to the shelf.
                            if (!book.isHidden() || !AppPreferences.isProgressiveStartState(BookDetailViewActivity.this)) {
                                checkBookMaintenance(book);
                                return;
                            }
                            DialogHelper.showChoiceDialog(
                                BookDetailViewActivity.this,
                                new DialogHelper.ChoiceCallback() {
                                    @Override
                                    public void onFirstChosen() {
                                        //ダウンロード停止
                                        BookDownloadManager.cancelWithListener(book.getVersion(), accessInfo, BookDetailViewActivity.this);
                                    }

                                    @Override
                                    public void onSecondChosen() {
                                        //本棚に切替
                                        BookDetailViewActivity.this.openMyBookList(book.getVersion());
                                        //ダウンロードダイアログ表示
                                        BookDetailViewActivity.this.showDownloadDialog(book.getVersion(),
                                                BookDetailViewActivity.this, book);
                                    }
                                });
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts BookMeterSyncTask for the book. A failure shows an add-failed toast, or an offline
     * toast when there is no network. On success any pending viewer open is cancelled, and the
     * user is offered an install when the companion app has no launch intent, or the returned URL
     * otherwise.
     */
    public void onBookMeterClicked(View view) {
        String bookId = this.bookId;
        new BookMeterSyncTask(getApplicationContext(), bookId, new BookMeterSyncTask.ResultCallback() {
            @Override
            public void onFailure() {
                if (NetworkUtils.isNetworkAvailable(BookDetailViewActivity.this.getApplicationContext())) {
                    Toast.makeText(BookDetailViewActivity.this, R.string.failed_add_book,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(BookDetailViewActivity.this, R.string.offline_mdoe,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(final String url) {
                BookOpenViewerState.getInstance().cancelOpen();
                if (!BookDetailViewActivity.this.isPackageInstalled("com.bookmeter.android")) {
                    DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.bookmeter.android");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            BookDetailViewActivity.this.startActivity(intent);
                        }
                    };
                    BookDetailViewActivity.this.createConfirmDialog(BookDetailViewActivity.this,
                            R.string.bm_install_books, R.string.bm_install, true, installListener).show();
                    return;
                }
                DialogInterface.OnClickListener openListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        BookDetailViewActivity.this.startActivity(intent);
                    }
                };
                BookDetailViewActivity.this.createConfirmDialog(BookDetailViewActivity.this,
                        R.string.bm_add_book, R.string.bm_open, true, openListener).show();
            }
        }).execute(new Void[0]);
    }

    @Override
    public void showBookmarkMemo() {
    }

    /**
     * 読書中位置を表示します.
     */
    @Override
    public void showReadingPoint() {
        refreshBookDetail();
    }

    @Override
    public void showBookmarkPage() {
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        // This screen supplies no store.
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    /**
     * True when the viewer settings enable bookmark sync; it gates the reading-point syncs of the
     * finished and unread buttons and the book info refresh in onStart.
     */
    @Override
    public boolean needsLastReadingPoint() {
        return ((ApplicationStatus) getApplicationContext()).getViewerSettings()
                .isSyncBookmark();
    }

    @Override
    public boolean needsBookmark() {
        return false;
    }

    @Override
    public void onMaintenance() {
    }

    /**
     * ダウンロードをスタートした時にViewへ反映させます.
     */
    @Override
    public void onDownloadStart(String version) {
        // The shown book switches to the progress layout. Rows in the recent-shelf container get a
        // progress bar only while that download is active.
        if (version.equals(bookId)) {
            showBookDetails();
        }
        if (!BookDownloadManager.isDownloadActive(version, accessInfo)) {
            return;
        }

        ViewGroup content = (ViewGroup) findViewById(R.id.recent_myshelf);
        updateSectionView(content, version, View.VISIBLE);
        setProgressVisibility(content, version, View.VISIBLE);
    }

    /**
     * キューにダウンロード＆展開待ちを追加した時にViewへ反映させます.
     */
    @Override
    public void onDownloadAddList(String version) {
        // Queuing the shown book puts up the error layout, whose cancel button is visible; queued
        // rows in the recent-shelf container get their progress bar shown.
        if (version.equals(bookId)) {
            showErrorState();
        }
        if (!BookDownloadManager.isQueued(version, accessInfo)) {
            return;
        }
        ViewGroup content = (ViewGroup) findViewById(R.id.recent_myshelf);
        setProgressVisibility(content, version, View.VISIBLE);
    }

    /**
     * 本の状態更新時に呼び出され状態を画面に反映させる.
     *
     * @param book
     */
    @Override
    public void onDownloadCompleteViewReservation(BookInfoSource book) {
        // Same view changes as onDownloadComplete, but without product-type checks; the row update
        // runs for any version, and the superclass is called last.
        String version = book.getVersion();
        updateCurrentBook(version);
        if (version.equals(bookId)) {
            hideDetailViews();
            updateStorageButtons(1);
            updateButtonState(1);
            updateDownloadButtons();
            showDownloadButtons();
            showSize();
        }
        updateSection(version, true);
        super.onDownloadCompleteViewReservation(book);
    }

    /**
     * サブスクリプションの情報をViewへ反映させます.
     */
    @Override
    public void onSubscriptionStatusUpdated() {
        // A completed book marks the list and closes the screen; otherwise the series list is
        // rebuilt and the list is still marked for refresh.
        super.onSubscriptionStatusUpdated();
        if (book.isCompleted()) {
            MyBookListActivity.markRefreshNeeded();
            finish();
        } else {
            showResultList();
            MyBookListActivity.markRefreshNeeded();
        }
    }

    @Override
    protected void onStartupComplete() {
    }

    /**
     * 他のアプリケーションに移ってから戻った時の処理を行います.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registers the download receiver before handling the result. Only request 20000 is
        // handled: on RESULT_OK the chosen book id and shelf ids start ShelfAssignTask, while any
        // other result code goes to the superclass once and returns.
        if (KReaderLog.enabled)
            KReaderLog.info("BookListActivity#onActivityResult()");

        IntentFilter intentFilter = new IntentFilter(
                DownloadActionReceiver.ACTION_GALNOREX);
        registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        switch (requestCode) {
            case 20000:
                if (RESULT_OK != resultCode) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                String bookUuid = data.getStringExtra("gridBookUuid");
                String bookshelfId = data.getStringExtra("selectBookshelfId");
                executeLoad(bookUuid, bookshelfId);
                break;
            default:
                if (KReaderLog.enabled)
                    KReaderLog.warn("BookListActivity#onActivityResult() called with unknown requestCode="
                            + requestCode);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same BookDatabase object as bookRepository; the open, share and resume paths use it.
     */
    private BookDatabase bookStore;

    private SkinDao2 skinStore;

    private BookshelfDao2 shelfStore;

    private WaitDialog mProgressDialog;

    /**
     * Set once in onCreate from the book's locked and new flags; exactly one of these three
     * becomes true.
     */
    private boolean normalBook = false;

    private boolean sampleBook = false;

    private boolean newBook = false;

    private boolean syncStarted = false;

    /**
     * onCreate
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry a serialized book under "IBook"; bookId and the product type come
        // from it before onStart runs its first refresh.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_detail);

        database = new DatabaseHelper(this).getWritableDatabase();
        downloadManager = new RatingDao(database);

        skinStore = new SkinDao2(database);
        shelfStore = new BookshelfDao2(database);

        Intent bookIntent = getIntent();
        book = (BookInfoSource) bookIntent.getSerializableExtra("IBook");
        bookId = book.getVersion();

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
        // The detail's lookups read the same store under its other name.
        bookRepository = bookStore;

        // A layout mode of -1 runs BackgroundSyncTask first and starts HoldTerminalTask when it is
        // done; any other mode starts HoldTerminalTask straight away.
        int currentMode = LayoutModes.getLayoutMode(this);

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
        syncStarted = true;
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate after the superclass has run, then dismisses the
        // held progress dialog if there is one.
        super.onDestroy();
        if (database != null) {
            database.close();
        }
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
        // A completed book goes through the course-entry check first: a login failure opens login
        // and any other failure closes the screen. Otherwise, and after a state update, the book
        // opens with the external flag false.
        if (book.isCompleted()) {
            final BookInfoSource targetBook = book;
            SubscriptionUtil.confirmEntry(this, targetBook.getVersion(), new Handler(), new CourseStatusManager.StatusListener() {

                @Override
                public void onStatesUpdated(HashMap state) {
                    openBookAsync(targetBook, bookStore, false);
                }

                @Override
                public void onResultsUpdated(HashMap result) {
                    CourseStatusManager courseStatusManager = new CourseStatusManager();
                    CourseStatusManager.EntryResult failure = CourseStatusManager.EntryResult.LOGIN_FAILED;
                    if (failure != courseStatusManager.firstFailure(result)) {
                        if (courseStatusManager.firstFailure(result) != null) {
                            // ライブラリの更新フラグを立てて画面を閉じる
                            MyBookListActivity.markRefreshNeeded();
                            BookDetailViewActivity.this.finish();
                        }
                    } else {
                        AppInitializer.startLoginActivity(BookDetailViewActivity.this);
                    }
                }
            });
        } else {
            openBookAsync(book, bookStore, false);
        }
    }

    /**
     * キャンセルボタン押下した時の制御.
     * @param v v
     */
    public void onCancelButton(View v) {
        // Does nothing for a finished download and cancels directly when the download is not
        // active. An active, open-ready BookRecord with the comic-viewer dialog setting offers
        // cancel or the maintenance check; a hidden unlocked book offers cancel or the download
        // dialog; any other case asks a plain confirmation. Here the second choice cancels, while
        // in list rows the first does.
        if (this.checkFormat(this.bookId, this.accessInfo)) {
            return;
        }

        if (!BookDownloadManager.isDownloadActive(this.bookId, this.accessInfo)) {
            BookDownloadManager.cancelWithListener(this.bookId, this.accessInfo, this);
            return;
        }

        if (book instanceof BookRecord && ((BookRecord) book).isReadyToOpen(this) && AppPreferences.isComicViewerDialogState(this)) {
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

        if (!this.book.isLocked() && book.isHidden() && AppPreferences.isComicViewerDialogState(this)) {
            DialogHelper.showChoiceDialog(this, new DialogHelper.ChoiceCallback() {
                @Override
                public void onSecondChosen() {
                    BookDownloadManager.cancelWithListener(bookId, accessInfo, BookDetailViewActivity.this);
                }

                @Override
                public void onFirstChosen() {
                    // The download may have ended while the dialog was open, so it is checked
                    // again before the dialog appears.
                    if (!BookDownloadManager.isDownloadActive(bookId, accessInfo)) {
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
        // Unregisters the receiver registered in onResume, locks taps, and queues the id of each
        // active download with MyBookListActivity.
        super.onPause();

        unregisterReceiver(downloadReceiver);

        this.clickLocked = true;

        for (Object item : BookDownloadManager.getActiveAndQueued()) {
            ProductInfo entry = (BookEntry) item;
            if (BookDownloadManager.isActive(entry.getProductId())) {
                MyBookListActivity.queueBookUuid(entry.getProductId());
            }
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        // Registers the receiver, decides the blank screen and unlocks taps. It then serves at
        // most one pending open, in this order: a link open, a loaded file path, then a my-books
        // request. At the end isLoaded and currentFilePath are cleared, so each of those requests
        // is handled once.
        super.onResume();

        IntentFilter bookReadableFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        registerReceiver(downloadReceiver, bookReadableFilter, Context.RECEIVER_NOT_EXPORTED);

        boolean behavior = false;
        BookInfoSource tmpBook = bookStore.findBook(currentFilePath);
        if (isLoaded && tmpBook != null) {
            if (!EpubDownloadHelper.shouldShowDownloadDialog(this, tmpBook)) {
                behavior = true;
            }
        }

        // For example, refreshPending false, fromLink false and a loaded book that needs no
        // download dialog give true, so the blank screen is shown.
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
            fromLink = false;
        } else if (isLoaded && !EpubTextUtils.isNullOrEmpty(currentFilePath)) {
            tmpBook = findBook(currentFilePath);
            if (tmpBook != null) {
                openBookAsync(tmpBook, new BookDatabase(database), true);
            }
        } else if (isFromMyBooks) {
            // A my-books request opens an available book at once and starts a download open when
            // no download is active. With an active download it runs the maintenance check for an
            // open-ready book, and otherwise fetches the page before opening. isFromMyBooks stays
            // set only on the no-active-download path.
            if (!EpubTextUtils.isNullOrEmpty(currentFilePath)) {
                final BookInfoSource targetBook = this.findBook(currentFilePath);
                if (targetBook != null) {
                    if (targetBook.isAvailable(this)) {
                        isFromMyBooks = false;
                        openBookAsync(targetBook, new BookDatabase(database), true);
                    } else {
                        if (!BookDownloadManager.isDownloadActive(currentFilePath, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
                            openBookAsync(targetBook, new BookDatabase(database), false);
                        } else {
                            isFromMyBooks = false;
                            if (targetBook instanceof BookRecord && ((BookRecord) targetBook).isReadyToOpen(this)) {
                                checkBookMaintenance(targetBook);
                            } else {
                                ChapterNavigator.fetchPage(currentFilePath, this, new DownloadBookTask.DownloadListener() {
                                    @Override
                                    public void onDownloaded(JSONObject bookShelfJson, EpubContent content) {
                                        openBookAsync(targetBook, new BookDatabase(database), true);
                                    }

                                    @Override
                                    public void onDownloadFailed() {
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
        isLoaded = false;
        currentFilePath = null;
    }

    /**
     * ★ソーシャルメディア連携.
     *
     * @param v v
     */
    public void onSNSCooperationClicked(View v) {
        // Cancels a pending open, then shares the book id text, with the affiliate code appended
        // as an acode parameter when one is set, and passes the local path and current rating to
        // ShareHelper.
        BookOpenViewerState.getInstance().cancelOpen();

        String id = this.bookId;
        String localPath = this.bookStore.findBook(id).getLocalPath(this);

        int currentRating = downloadManager.getRating(id);

        String messageToSend = this.getString(R.string.snsText, id);

        String affiliateCode = AppPreferences.getAffiliateCode(this);

        if (!EpubTextUtils.isNullOrEmpty(affiliateCode)) {
            messageToSend = messageToSend + "?acode=" + affiliateCode;
        }

        ShareHelper.execShare(this, id, messageToSend, localPath, currentRating, null, null, null);
    }

	private OpenRequest pendingOpen;

	@Override
	protected void onStart() {
		super.onStart();

		// Repaints on every start. initialized is cleared afterwards, so the refresh task runs at
		// most once per return from the background.
		refreshBookDetail();
		// After returning from the background, re-check the book info unless a delete or hidden state blocks it
		if (initialized && needsLastReadingPoint() && !isDeleting && !buttonHidden) {
			BookInfoUpdateTask.start(getApplicationContext(), bookId,
					this);
		}

		initialized = false;
	}

	/**
	 * Book-and-flag pair for a deferred open, run through the support BookOpener with
	 * bookRepository, in the same way as the two similar classes above.
	 */
	private class OpenRequest {
		private final BookInfoSource book;
		private final boolean external;

		OpenRequest(BookInfoSource book, boolean external) {
			this.book = book;
			this.external = external;
		}

		public BookInfoSource getBook() {
			return book;
		}

		public boolean isExternal() {
			return external;
		}

		public void execute() {
			jp.galnorex.kreader.android.epub.support.BookOpener opener = new jp.galnorex.kreader.android.epub.support.BookOpener(BookDetailViewActivity.this);
			opener.openBookSimple(bookRepository, getBook(), isExternal());
		}
	}

	// Moves the book to every selected shelf and syncs each shelf change
	class ShelfAssignTask extends AsyncTaskWrapper {
		String bookId;
		String shelfIds;
		Dialog progressDialog;

		ShelfAssignTask(String bookId, String shelfIds) {
			super();

			this.bookId = bookId;
			this.shelfIds = shelfIds;
		}

		/**
		 * Shows a non-cancelable WaitDialog before the work starts, reusing the task's dialog when
		 * it already has one.
		 */
		@Override
		protected void onPreExecute() {
			boolean hasDialog = false;
			if (progressDialog != null) {
				hasDialog = true;
			}

			if (hasDialog) {
				progressDialog.show();
			} else {
				progressDialog = new WaitDialog(
						BookDetailViewActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		protected Void addToShelves(Void... params) {
			if (EpubTextUtils.isNullOrEmpty(shelfIds)) {
				// pendingAction must be set before this task runs; finishProgress uses it.
				return null;
			}

			// The id count, decremented per shelf, marks the last shelf. Ids 3 and 5 start at 2:
			// after shelf 3 the count is 1 and syncShelf runs, and after shelf 5 it is 0 and
			// syncShelfAndReload runs.
			int shelfIdCount = shelfIds.split(AppStrings.delimiter).length;
			String[] arrayOfShelf = shelfIds.split(AppStrings.delimiter);
			int j = arrayOfShelf.length;
			for (int i = 0; i < j; i++) {
				String shelfAry = arrayOfShelf[i];
				// Each id must parse as a long; a non-numeric id throws NumberFormatException on
				// the background thread.
				long shelfId = Long.parseLong(shelfAry);

				// The book is moved once per shelf id, and the change log and sync run even when
				// the book id is empty or no book is found.
				if (!EpubTextUtils.isNullOrEmpty(bookId)) {
					BookInfoSource aBook = bookRepository.findBook(bookId);

					if (aBook != null) {
						bookRepository.moveToShelf(
								BookDetailViewActivity.this, aBook, shelfId);
					}
				}

				BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
				log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID,
						shelfAry);
				log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID,
						shelfAry);

				BookshelfSyncController sc = new BookshelfSyncController(
						BookDetailViewActivity.this,
						BookshelfSyncController.BookshelfScreen.DOWNLOAD_BOOKSHELF_SELECT_A,
						BookshelfSyncController.BookshelfAction.BOOKSHELF_SELECT,
						null, log);
				// Only the last shelf triggers a reload
				shelfIdCount -= 1;
				if (shelfIdCount > 0) {
					sc.syncShelf();
				} else {
					sc.syncShelfAndReload();
				}

			}
			// Shelf names are reapplied and the list marked for refresh once, after all shelves
			// are done.
			applyShelfNames();

			MyBookListActivity.markRefreshNeeded();

			return null;
		}

		/**
		 * Runs on the UI thread after the work: executes the pending open, then closes the dialog
		 * if it is still showing.
		 */
		protected void finishProgress(Void result) {
			pendingAction.execute();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return addToShelves((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishProgress((Void) result);
		}
	}

	/**
	 * Same course-entry handling as onDownloadButton, but the book opens with the external flag
	 * true.
	 */
	public void onStartReadingButton(View view) {
		if (book.isCompleted()) {
			BookInfoSource currentBook = book;

			SubscriptionUtil.confirmEntry(this,
					currentBook.getVersion(), new Handler(),
					new CourseStatusManager.StatusListener() {
						@Override
						public void onResultsUpdated(HashMap statuses) {
							CourseStatusManager manager = new CourseStatusManager();

							if (CourseStatusManager.EntryResult.LOGIN_FAILED == manager
									.firstFailure(statuses)) {
								AppInitializer
										.startLoginActivity(BookDetailViewActivity.this);
							} else if (manager.firstFailure(statuses) != null) {
								MyBookListActivity.markRefreshNeeded();
								finish();
							}
						}

						@Override
						public void onStatesUpdated(HashMap states) {
							openBookAsync(currentBook, bookRepository, true);
						}
					});
		} else {
			openBookAsync(book, bookRepository, true);
		}
	}

	@Override
	protected void onStop() {
		// When the app has left the foreground, flags the next onStart to refresh the book info
		// from the server.
		super.onStop();

		boolean inForeground = LoginPrompts.isAppInForeground(this);

		if (!inForeground) {
			initialized = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// On gaining focus with the reload flag set, reloads the book. An available book gets the
		// download-ready layout and its row update, and the flag is cleared in both cases.
		if (!hasFocus) {
			return;
		}

		KReaderLog.warn("BookDetailViewActivity isReload : " + isFinishing);

		if (!isFinishing) {
			return;
		}

		KReaderLog.warn("BookDetailViewActivity isReload");

		BookInfoSource currentBook = bookRepository.getBook(book
				.getVersion());
		book = currentBook;
		boolean downloaded = currentBook.isAvailable(this);

		if (!downloaded) {
			isFinishing = false;
		} else {
			KReaderLog
					.warn("BookDetailViewActivity currentBook.isDownloaded");

			updateCurrentBook(bookId);
			hideDetailViews();
			updateStorageButtons(1);
			updateButtonState(1);
			updateDownloadButtons();
			showDownloadButtons();
			showSize();
			updateSection(bookId, true);
			isFinishing = false;
		}

	}

	@Override
	public void onDownloadCancel(String bookId) {
		// Shows the reduced layout when the cancelled id is the shown book.
		if (bookId.equals(this.bookId)) {
			hideUnusedViews();
		}
	}

	/**
	 * Counts a package as installed when the package manager returns a launch intent for it, so a
	 * package with no launchable activity counts as not installed.
	 */
	public boolean isPackageInstalled(String packageName) {
		boolean installed = false;
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

		if (intent == null) {
			installed = false;
		} else {
			installed = true;
		}

		return installed;
	}

	@Override
	public void showBookmarkList() {
	}

	@Override
	public void onDownloadFailedForMaintenance(String bookId, BookEntry info) {
		// Same view changes as onDownloadFailed, written as nested checks of the id and then the
		// product type.
		super.onDownloadFailedForMaintenance(bookId, info);

		if (info == null) {
			return;
		}

		if (bookId.equals(this.bookId)) {
			ProductInfo.ProductType productType = accessInfo;

			if (productType == info.getProductType()) {
				hideDetailViews();
				updateStorageButtons(0);
				updateButtonState(0);
				showOpenButtons();
			}
		}

		if (bookId.equals(info.getProductId())) {
			ProductInfo.ProductType productType = accessInfo;
			ProductInfo.ProductType infoProductType = info.getProductType();

			if (productType == infoProductType) {
				updateSection(bookId, false);
			}
		}
	}

	@Override
	public void showReadingPointPage() {
		refreshBookDetail();
	}

}
