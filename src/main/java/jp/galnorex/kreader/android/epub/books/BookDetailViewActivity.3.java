package jp.galnorex.kreader.android.epub.books;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.SkinDao2;
import app.db.UpdateBooksTask;
import app.dialog.DialogUtils;
import app.license.EpubContent;
import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.AsyncLastReadingPointService;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.DownloadBookTask;
import app.sync.LastReadingPointSync;
import app.sync.ProductInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Date;
import java.util.HashMap;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.SelectingBookshelfActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.MemoryCacheBridge;
import jp.galnorex.kreader.android.epub.support.FullscreenImageDialog;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class BookDetailViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback {

    /**
     * This request code identifies the bookshelf picker result.
     */
    private static final int REQUEST_CODE_SELECT_BOOKSHELF = 20000;

    public static boolean isFromMyBooks = false;

    private BookDatabase bookRepository;
    private SQLiteDatabase database;
    private SkinDao2 bookmarkStore;

    private String bookId;
    private BookInfoSource book;
    private ProductInfo.ProductType accessInfo;

    private static boolean isFinishing = false;
    public static boolean fromLink = false;
    public static BookInfoSource currentBook = null;
    public static BookshelfStore2 currentBookShelf = null;

    private PendingBookOpen pendingAction;

    private boolean isDeleting = false;

    boolean clickLocked = false;

    /**
     * Holds the book and the external flag so the open can run later through BookOpener against
     * this activity's repository.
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
            BookOpener bookOpener = new BookOpener(BookDetailViewActivity.this);
            bookOpener.openBookSimple(bookRepository, getBook(), isExternal());
        }
    }

    private void setupUnreadButton() {
        findViewById(R.id.btnUnread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyBookList(bookId);

                // The button state is set before the update and set again after it.
                updateButtonState(7);

                // The id is captured at click time. An empty id skips both the database reset and
                // the progress and button refresh.
                final String uuid = bookId;

                if (KReaderLog.enabled) KReaderLog.debug("UnReading book.getUuid():" + uuid);
                if(!EpubTextUtils.isNullOrEmpty(uuid)){
                    // Update database
                    book.setAuthorKana(null);
                    book.setSize((long) 0);
                    book.setReadingProgress((int) 0);
                    book.setSample(false);

                    // The server is contacted only when the local write succeeded. The callbacks
                    // ignore the result, so the local state stands even if the sync fails.
                    boolean result = bookRepository.insertBook(book, book.getFilePath(),
                            -1L, book.getFontSize(), book.isDownloadComplete(), -1L);

                    if(result){

                        if (KReaderLog.enabled) KReaderLog.debug("UnReadingButton OnClickListener to DB");

                        // Locked, completed, or currently deleting books are never synced.
                        if ( canSyncWithServer() && !isDeleting && !book.isLocked() && !book.isCompleted()){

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

                    TextView txtViewerProgress = (TextView) findViewById(R.id.txtViewerProgress);
                    txtViewerProgress.setText(String.format(AppStrings.PROGRESS_FORMAT, book.getFontSize()));
                    updateButtonState(4);
                }
            }
        });
    }

    private void openBookAsync(BookInfoSource book, BookshelfStore2 bookShelf, boolean isExternal) {
        // The lock is taken before the asynchronous version check starts, and this method never
        // releases it.
        clickLocked = true;
        PurchaseResultListener listener = new PurchaseResultListener(this, isExternal, book, bookShelf);
        new MinimumVersionCheckTask(BookDetailViewActivity.this, listener).start(new Void[0]);
    }

    private void initViews() {
        setupMoveToExternalButton();
        setupMoveToCustomButton();
        setupUnreadButton();
        setupFinishedButton();
    }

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
        // The dialog can only be closed through its buttons. The optional cancel button just
        // dismisses it.
        builder.setCancelable(false);
        return builder;
    }

    private void confirmAction(final BookInfoSource item) {
        DialogUtils.showPositiveNegative(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                BookDownloadManager.cancelWithListener(item.getVersion(), accessInfo, BookDetailViewActivity.this);
            }
        });
    }

    /**
     * The book is refreshed from the server before the size and state views are redrawn, so they
     * show the refreshed values.
     */
    private void openBook(BookInfoSource book, BookshelfStore2 bookShelf) {
        book.updateFromServer(this, bookShelf);

        showSize();

        updateBookState();

        updateCurrentBook(book.getVersion());
    }

    /* package */ final void checkAndOpenBook(final BookInfoSource book) {

        if (NetworkUtils.isNetworkAvailable(this)) {
            NetworkUtils.ActionCallback callback = new NetworkUtils.ActionCallback(){
                @Override
                public void onAction(){
                    Notifier.show(BookDetailViewActivity.this,  getText(R.string.downloading_toast), getClass().getName(), getText(R.string.bookstorage_migration_post_action));
                    // The from-my-books flag is captured into the pending open and then reset, so
                    // it applies to exactly one open.
                    pendingAction = new PendingBookOpen(book, isFromMyBooks);
                    isFromMyBooks = false;
                    boolean isDownloaded = bookRepository.isSkinBundled(book.getVersion());
                    // A book that is not bundled is opened immediately and releases the click
                    // lock. The bookshelf registration below only runs for bundled books.
                    if (!isDownloaded) {
                        pendingAction.execute();
                        clickLocked = false;
                        return;
                    }
                    
                    String uuid = book.getVersion();

                    boolean sampleReading = AppPreferences.isAlwaysTrue(BookDetailViewActivity.this);
                    // Either the book is registered with no shelf, or the shelf picker is started
                    // and its result arrives under REQUEST_CODE_SELECT_BOOKSHELF.
                    if(sampleReading) {
                        registerToBookshelf(uuid, null);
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
        // When the skip-dialog setting is on, a pending finish-reading flag opens the viewer
        // directly; otherwise the user must confirm through the cleanup dialog first.
        final boolean skipFlag = EpubDownloadHelper.isSkipDialogEnabled(this);

        if (skipFlag){
            final boolean fromReaderFlag = FinishReadingActivity.consumePendingFlag();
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
                 final AlertDialog d = dialog.create();
                 // The dialog must be shown before getButton, because AlertDialog creates its
                 // buttons only on show and returns null before that.
                 d.show();
                 // Replacing the positive button's listener after show stops the automatic
                 // dismiss, so closing is left to super.onClick. bookShelf must be a BookDatabase
                 // here, or the cast throws.
                 d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EpubDownloadHelper.CleanupDialogListener(this, d, book, (BookDatabase) bookShelf){
                     @Override
                     public void onClick(View view) {
                         RadioGroup radioGroup = (RadioGroup) d.findViewById(R.id.radiogroup_download);
                         int id=radioGroup.getCheckedRadioButtonId();
                         // Both choices end in super.onClick; only "read later" opens the viewer
                         // first, and the list entry is opened before the viewer.
                         if (id == R.id.rbtn_readlater) {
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
             // In comic download mode the download is started instead of the viewer, and the click
             // lock is released because nothing else follows on this path.
             if (AppPreferences.isComicViewerDownloadState(this)) {
                 EpubDownloadHelper.startDownload(this, book, (BookDatabase) bookShelf);
                 clickLocked = false;
             } else {
                 openMyBookList(book.getVersion());
                 openBookViewer(book, bookShelf);
             }
         }
    }

    private void checkBookMaintenance(final BookInfoSource book) {
        BookEntry bookEntry = BookDownloadManager.getBookDownload(book.getVersion());
        // With no download entry the book opens at once. Otherwise the task runs, and on
        // completion it does nothing visible here.
        if (bookEntry == null) {
            openBookViewer(book, bookRepository);
        } else {
            new BookDownloadTask(this, book.getVersion(), bookEntry.getStorageType(), new BookDownloadTask.ResultListener() {
                @Override
                public void onComplete() {
                }
                @Override
                public void onError(ApiResultCode errorCode) {
                    // Only SERVER_MAINTENANCE gets the maintenance message. Every other error code
                    // is reported as a connection failure.
                    int message = (errorCode == ApiResultCode.SERVER_MAINTENANCE) ? R.string.title_maintenance : R.string.message_connect_failed; 
                        Toast.makeText(BookDetailViewActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }).start(new Void[0]);
        }
    }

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

        // An empty first role hides the whole author section, even if names follow.
        boolean isNotVisible = TextUtils.isEmpty(tags[0]);
        if (isNotVisible) {
            containerAuthors.setVisibility(View.GONE);
            return;
        }

        containerAuthors.setVisibility(View.VISIBLE);

        // Entries come in groups of three: role, name, unused
        for (int i = 0; i + 2 < tags.length; i += 3) {
            // The separator goes before every author except the first.
            if (i > 0) s.append(AppStrings.AUTHOR_SEPARATOR);

            s.append(tags[i + 1]);

            // A role is appended in brackets only when it is non-empty. The name is always
            // appended.
            isNotVisible = TextUtils.isEmpty(tags[i]);

            if (!isNotVisible) {
                s.append(AppStrings.ROLE_OPEN);
                s.append(tags[i]);
                s.append(AppStrings.ROLE_CLOSE);
            }
        }

        txtAuthors.setText(s.toString());
    }

    private void showDownloadDialog(final String uuid, final Context context, final BookInfoSource book) {
        // A selected book gets a notice instead of a download.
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
                        // All keys except Back are consumed. Back is passed on, but the dialog is
                        // not cancelable, so only OK closes it.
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
            MemoryCacheBridge.fetchPage(uuid, context, new DownloadBookTask.DownloadListener() {
                @Override
                public void onSuccess(JSONObject book_info, EpubContent product_info) {
                    // A parse failure is only printed, and the book keeps its previous details.
                    try {
                        book.fetchDetails(null, book_info, BookDetailViewActivity.this, product_info);
                    } catch (EpubException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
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

    private void setupCover() {
        ImageView imgCover = (ImageView) findViewById(R.id.imgCover);
        LinearLayout coverLayer = (LinearLayout) findViewById(R.id.coverLayer);
        // The rect comes from the view's layout params and is read before the null check. With no
        // book, the cover is left unloaded and unclickable.
        Rect coverRect = new Rect(0, 0, imgCover.getLayoutParams().width, imgCover.getLayoutParams().height);

        if (book == null) {
            return;
        }

        BookImageCache.loadPermanentWithRect(bookId, book.getThumbnailUrl(), imgCover, this, null, coverRect, false);
        imgCover.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FullscreenImageDialog.show(BookDetailViewActivity.this, book);
            }
        });

        // The cover overlay is shown only for completed books.
        boolean overlayVisible = book.isCompleted();
        if (overlayVisible) {
            coverLayer.setVisibility(View.VISIBLE);
        } else {
            coverLayer.setVisibility(View.GONE);
        }
    }

    /* package */ final void openBookViewer(final BookInfoSource book, final BookshelfStore2 bookShelf){
        // Both branches re-read the book from the shelf by its version before reading starts. The
        // restart mark is set before reading begins.
        if(book.isCompleted()){
            ((ApplicationStatus)getApplication()).markRestartRequested();
            startReading(bookShelf.getBook(book.getVersion()), bookShelf);
        } else {
            // The update task receives single-entry maps keyed by the book's version. getRank must
            // not be null here.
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

    private void setupToolbar()
    {
        final TextView txtViewerBookTitle = (TextView) findViewById(R.id.txtViewerBookTitle);
        // The title views show getLocalPath, and both title views get the same text.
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
     * These are static, so the values are shared by every instance and must be set before the
     * activity reads them.
     */
    public static void setSharedData(boolean isFromLink, BookInfoSource book, BookshelfStore2 bookShelf) {
            fromLink = isFromLink;
            currentBook = book;
            currentBookShelf = bookShelf;
    }    

    private void showPublishDate() {
        Date datet = book.getCreatedDate();
        // A null creation date leaves the date view as laid out in the resource.
        if (datet == null) return;

        TextView txtPublishedDate = (TextView) findViewById(R.id.txtPublishedDate);
        txtPublishedDate.setText(FormatUtils.formatShortDate(book.getCreatedDate(), this));
    }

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
        
        // After the other sections are hidden, only the external layout is made visible.
        layoutExternal.setVisibility(View.VISIBLE);
        
    }

}
