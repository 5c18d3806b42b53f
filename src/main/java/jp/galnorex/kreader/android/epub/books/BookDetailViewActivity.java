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
import jp.galnorex.kreader.android.epub.support.BookOpenHelper;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.widget.KReaderBaseActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;

/**
 * 本の詳細画面(本棚用)
 */
public class BookDetailViewActivity extends KReaderBaseActivity implements BookInfoUpdateTask.UpdateCallback {
    /**
     * Static state is shared by every instance of this screen and outlives any single activity.
     */
    public static BookshelfStore2 currentBookShelf;
    private static boolean isFinishing;
    private static boolean refreshPending = false;

    /**
     * Only sets the shared static flag; nothing in this class clears it.
     */
    public static void markSuppressRefresh() {
        refreshPending = true;
    }
    private BookDatabase bookRepository;
    private SQLiteDatabase database;
    private RatingDao downloadManager;
    private SkinDao2 bookmarkStore;
    private BookshelfDao2 annotationStore;
    private BookOpener pendingAction;
    private ProductInfo.ProductType accessInfo;
    private BookInfoSource book;
    private String bookId;
    public static boolean isLoaded;
    public static boolean isFromMyBooks;
    public static String currentFilePath;
    public static boolean needsReload;
    boolean clickLocked = false;
    private boolean isDownloading = false;
    private boolean buttonHidden = false;
    private boolean isDeleting = false;
    private WaitDialog progressDialog;
    private boolean initialized = false;
    /**
     * Created with the activity itself, so the receiver is bound to this instance from
     * construction.
     */
    private DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);

    /**
     * Rebuilds the whole detail view from the stored book id.
     */
    private void refreshBookDetail() {
        // The book must be reloaded before any of the show or setup steps below, which read
        // this.book.
        updateCurrentBook(this.bookId);
        // If the id no longer resolves to a book, nothing is redrawn and the old view stays as it
        // was.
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
        // While a download runs, the result list is shown instead of hiding the progress.
        if (!this.isDownloading) {
            hideProgress();
        } else {
            showResultList();
        }
    }

    /**
     * Holds a book and its external flag so opening can be deferred until execute() is called.
     */
    private class BookOpener {
        private final BookInfoSource book;
        private final boolean external;

        BookOpener(BookInfoSource book, boolean z) {
            this.book = book;
            this.external = z;
        }

        public BookInfoSource getBook() {
            return this.book;
        }

        public boolean isExternal() {
            return this.external;
        }

        /**
         * Uses the activity's repository as it is at execution time, not when this opener was
         * built.
         */
        public void execute() {
            new BookOpenHelper(BookDetailViewActivity.this).openBookSimple(BookDetailViewActivity.this.bookRepository, getBook(), isExternal());
        }
    }

    public static BookInfoSource currentBook;

    /**
     * Under opened-at order the whole list is marked for refresh; under any other order only this
     * uuid is queued.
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
        // The shelf with id -1 goes first, so a book with shelf id -1 gets this name even if a
        // stored shelf also has id -1.
        BookshelfDao2.Shelf firstShelf = new BookshelfDao2.Shelf();
        firstShelf.id = -1L;
        firstShelf.name = getString(2131755290);
        BookshelfDao2.Shelf[] shelves = this.annotationStore.getShelves();
        // One slot larger than the stored shelves, e.g. 3 stored shelves give an array of 4.
        BookshelfDao2.Shelf[] allShelves = new BookshelfDao2.Shelf[shelves.length + 1];
        allShelves[0] = firstShelf;
        for (int i = 0; i < shelves.length; i++) {
            allShelves[i + 1] = shelves[i];
        }
        for (BookInfoSource entry : books) {
            for (BookshelfDao2.Shelf shelf : allShelves) {
                // The first matching shelf wins; a book whose shelf id matches nothing keeps its
                // current shelf name.
                if (entry.getShelfId() == shelf.id) {
                    entry.setShelfName(shelf.name);
                    break;
                }
            }
        }
    }

    /**
     * State 0 hides both move buttons, 1 may show them, and 2 shows the SD card and suggest views.
     */
    private void updateStorageButtons(int i) {
        if (i == 0) {
            findViewById(R.id.external_button).setVisibility(View.GONE);
            findViewById(R.id.custom_button).setVisibility(View.GONE);
        } else if (i == 1) {
            // State 1 only ever makes the buttons visible; it never hides them.
            if (EpubTextUtils.isEmpty(FileUtil.getExternalFilesPath(this)) || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                findViewById(R.id.external_button).setVisibility(View.VISIBLE);
                findViewById(R.id.custom_button).setVisibility(View.VISIBLE);
            }
        } else if (i == 2) {
            // When storage is mounted, state 2 also hides both move buttons before showing the SD
            // card views.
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
     * Maps the book's rating code to a status label; codes 1, 2, 3 and 9 share text with 201, 202,
     * 203 and 209.
     */
    private void updateStatusText() {
        String str = "";
        TextView textView = (TextView) findViewById(R.id.status_tv);
        int rating = this.book.getRating();
        // Checked before the switch, so 9 and 209 never reach the case labels below.
        if (rating == 209 || rating == 9) {
            str = getString(R.string.status_bookshelf_sinsa_wait);
        } else if (rating != 203 && rating != 3) {
            switch (rating) {
            case 1:
                str = getString(R.string.status_bookshelf_not_new);
                break;
            case 2:
                str = getString(R.string.status_bookshelf_old);
                break;
            default:
                switch (rating) {
                case 4:
                    str = getString(2131755352);
                    break;
                case 5:
                    str = getString(2131755341);
                    break;
                case 6:
                    str = getString(2131755332);
                    break;
                case 7:
                    str = getString(R.string.status_bookshelf_mr_old);
                    break;
                case 8:
                    str = getString(R.string.status_bookshelf_sinsa_current);
                    break;
                default:
                    // Only 201 and 202 are matched here; any other code, including 204 to 208,
                    // leaves the text empty.
                    switch (rating) {
                    case 201:
                        str = getString(R.string.status_bookshelf_not_new);
                        break;
                    case 202:
                        str = getString(R.string.status_bookshelf_old);
                        break;
                    }
                }
            }
        } else {
            str = getString(R.string.status_bookshelf_mr);
        }
        textView.setText(str);
    }

    private void setupMoveToExternalButton() {
        findViewById(R.id.external_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A move is refused while any download is unfinished; the user only gets a simple
                // dialog.
                final boolean hasUnfinishedBooks = BookDownloadManager.hasUnfinishedBooks();
                if (!hasUnfinishedBooks) {
                    ((ApplicationStatus) BookDetailViewActivity.this.getApplicationContext()).setEnabled(true);
                    // State 3 holds while the dialog is open; cancelling restores state 1.
                    BookDetailViewActivity.this.updateButtonState(3);
                    // Read once at click time; the copy handler below branches on this saved
                    // value, not on a fresh read.
                    final String filePath = BookDetailViewActivity.this.getSharedPreferences(BookDetailViewActivity.this.getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
                    AlertDialog.Builder title = new AlertDialog.Builder(BookDetailViewActivity.this).setTitle(R.string.book_move).setCancelable(false);
                    // Only chooses the caution text; the destination is decided later from
                    // filePath.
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
                            // An empty saved path means no custom directory, so the book is copied
                            // with InternalStorageCopyTask.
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
                                HashMap queryBookFilePaths2 = BookDetailViewActivity.this.bookRepository.queryBookFilePaths(BookDetailViewActivity.this.book, BookDetailViewActivity.this);
                                BookDetailViewActivity bookDetailViewActivity2 = BookDetailViewActivity.this;
                                new BookCopyTask(bookDetailViewActivity2, bookDetailViewActivity2.book, queryBookFilePaths2).execute(new Void[0]);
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
                    // Returning false leaves the key for the dialog to handle as usual.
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
     * Same protocol as the external button: refuse while downloads are unfinished, raise the app
     * flag and state 3, and restore both on cancel.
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
                            // Confirming hands the book's file paths to StorageMoveTask; the flag
                            // and button state are not reset here.
                            new StorageMoveTask(bookDetailViewActivity, queryBookFilePaths, bookDetailViewActivity.book).execute(new Void[0]);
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
                    // The dialog can only be left through its buttons or a key, each of which
                    // resets the state.
                    builder.setCancelable(false);
                    builder.show();
                } else if (hasUnfinishedBooks) {
                    DialogUtils.showSimple(BookDetailViewActivity.this);
                }
            }
        });
    }

    /**
     * Sets the text view's colour to the enabled colour when z is true and to the disabled colour
     * otherwise.
     */
    private void setTextColorByState(ViewGroup viewGroup, int i, boolean z) {
        TextView textView = (TextView) viewGroup.findViewById(i);
        if (!z) {
            textView.setTextColor(getResources().getColor(R.color.button_text_color_disable));
        } else {
            textView.setTextColor(getResources().getColor(R.color.button_text_color));
        }
    }

}
