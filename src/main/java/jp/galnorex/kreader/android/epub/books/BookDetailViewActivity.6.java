package jp.galnorex.kreader.android.epub.books;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import db.Action_BookDownload;
import app.db.BookDatabase;
import db.SkinStore;
import app.book.storage.DetailUpdateRunnable;
import app.sync.BookMeterSyncTask;
import app.sync.ProductInfo;
import store.item.StoreProduct;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import java.util.Iterator;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import jp.galnorex.kreader.android.epub.widget.DialogHelper;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

/**
 * Detail screen for one book (the field bookId) that also lists related products as rows and
 * follows download, update and subscription callbacks to keep both parts current.
 */
public class BookDetailViewActivity extends KreaderBaseActivity implements
        BookInfoUpdateTask.UpdateCallback {
    boolean clickLocked = false;
    private BookDatabase bookRepository;
    private Action_BookDownload downloadManager;
    private SQLiteDatabase database;
    private BookInfoSource book;
    private String bookId;
    private ProductInfo.ProductType accessInfo;

    private DownloadActionReceiver downloadReceiver =
            new DownloadActionReceiver(this);


    /**
     * 指定したリストのBook情報を画面にセットして表示する
     *
     * @param list
     */
    public void updateList(List list, final int contentLayout) {
        LinearLayout content = (LinearLayout) findViewById(contentLayout);
        content.removeAllViews();

        // Uses the field book, so it must be set before this is called. The book declared inside
        // the loop shadows it.
        String format = getString(R.string.format_string, book.getFormat());

        final TextView format_label = (TextView) findViewById(R.id.format_name);
        format_label.setText(format);

        // Every list element must be a StoreProduct, or the cast throws.
        for (Iterator it = list.iterator(); it.hasNext();) {
            StoreProduct productInfo = (StoreProduct) it.next();
            LayoutInflater layoutInflater = getLayoutInflater();
            ViewGroup group = null;
            // Inflated without a parent, so the row only joins the screen through addView below.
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
                    // Posted to the current thread's looper. The favourite and read state are
                    // filled in after this pass, once the row has been added.
                    new Handler().post(new DetailUpdateRunnable(this, book, fav, status, status_label, view, productInfo));

                    // All purchase and read controls start hidden. Only the stop control is shown
                    // again, and only for an active or queued entry.
                    view.findViewById(R.id.book_control_buy).setVisibility(View.GONE);
                    view.findViewById(R.id.book_control_sample).setVisibility(View.GONE);
                    view.findViewById(R.id.book_control_read).setVisibility(View.GONE);
                    if (BookDownloadManager.isActiveEntry(version, this.accessInfo)) {
                        // 表示中の本以外はリスト内にプログレスバーを出す
                        if (!version.equals(bookId)) {
                            // Not every row layout has a progress area, so each lookup is
                            // null-checked before use.
                            if (view.findViewById(R.id.progress_container) != null) {
                                view.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.book_control).setVisibility(View.GONE);
                                ViewGroup progressbar_layout = (ViewGroup) view.findViewById(R.id.progress_layout);
                                // Clears the area first so that exactly one progress bar is shown.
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
                            // While clickLocked is true, taps on every row are ignored.
                            if (clickLocked) {
                                return;
                            }

                            int messageId = 0;
                            if (contentLayout == R.id.recent_myshelf) {
                                messageId = R.string.can_not_write_myshelf;
                            }
                            Notifier.show(
                                    BookDetailViewActivity.this,
                                    getText(R.string.download_failed),
                                    getText(messageId),
                                    version);
                            final BookInfoSource loginBook = bookRepository.getBookInfo(version);
                            final AlertDialog.Builder loginInfo = LoginPrompts.buildLoginDialog(BookDetailViewActivity.this, loginBook);
                            // The login dialog stops the tap only when one is built and the book
                            // is not new. A new book falls through to the normal open path.
                            if (loginInfo != null) {
                                if (!loginBook.isNew()) {
                                    loginInfo.show();
                                    return;
                                }
                            }

                            final BookInfoSource book = loadBook(version);
                            if (checkFormat(book.getVersion(), accessInfo)) {
                                return;
                            }

                            // A book that is neither downloading nor queued is opened directly.
                            // The code below handles only the downloading or queued cases.
                            if (BookDownloadManager.isActiveEntry(book.getVersion(), accessInfo)) {
                                //DL中
                            } else if (BookDownloadManager.isQueued(book.getVersion(), accessInfo)) {
                                //DL待ち中
                            } else {
                                openBookContent(book);
                                return;
                            }

                            // Only an entry that is queued but not yet started reaches this check.
                            // Tapping it cancels the queued entry and ends the tap.
                            if (!BookDownloadManager.isActiveEntry(book.getVersion(), accessInfo)) {
                                if (BookDownloadManager.isQueued(book.getVersion(), accessInfo)) {
                                    //ダウンロード停止
                                    BookDownloadManager.cancelWithListener(book.getVersion(), accessInfo, BookDetailViewActivity.this);
                                }
                                return;
                            }

                            // An active download ends up here. The cast requires the loaded book
                            // to be a BookRecord, or it throws ClassCastException.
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

                            // A book that is not hidden, or any book when progressive start is
                            // off, goes to the maintenance check. Only a hidden book with
                            // progressive start on gets the second choice dialog.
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
     * Reads bookId when the button is tapped, so the result belongs to the book shown at that
     * moment.
     */
    public void onBookMeterClicked(View view) {
        String bookId = this.bookId;
        new BookMeterSyncTask(getApplicationContext(), bookId, new BookMeterSyncTask.ResultCallback() {
            @Override
            public void onFailure() {
                // Tells a failed request apart from missing connectivity. A request that fails
                // while online shows failed_add_book; otherwise the offline message is shown.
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
                // Cancels any pending viewer open before a dialog can send the user to another
                // app.
                BookOpenViewerState.getInstance().cancelOpen();
                // Without the app installed, the user is offered its store page. With it
                // installed, the URL returned by the task is opened instead.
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
    protected SkinStore loadSkinDao() {
        // This screen supplies no skin store.
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    /**
     * Follows the viewer setting. The application context must be an ApplicationStatus.
     */
    @Override
    public boolean needsLastReadingPoint() {
        return ((ApplicationStatus) getApplicationContext()).getViewerSettings()
                .isEnabled();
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
        // Only the displayed book refreshes the detail panel. Rows are touched only if the entry
        // is still active when the callback runs.
        if (version.equals(bookId)) {
            showBookDetails();
        }
        if (!BookDownloadManager.isActiveEntry(version, accessInfo)) {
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
        if (version.equals(bookId)) {
            showErrorState();
        }
        // The row progress is shown only while the entry is still queued.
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
    public void onBookUpdated(BookInfoSource book) {
        String version = book.getVersion();
        // Runs for every version before the detail panel is refreshed, and the panel refresh runs
        // only for the displayed book.
        updateCurrentBook(version);
        if (version.equals(bookId)) {
            hideDetailViews();
            updateStorageButtons(1);
            updateButtonState(1);
            updateDownloadButtons();
            showDownloadButtons();
            showSize();
        }
        // Every updated book also refreshes its row. super runs last, after the screen has been
        // updated.
        updateSection(version, true);
        super.onBookUpdated(book);
    }

    /**
     * サブスクリプションの情報をViewへ反映させます.
     */
    @Override
    public void onSubscriptionStatusUpdated() {
        super.onSubscriptionStatusUpdated();
        // Both branches mark the shelf list for a refresh. A completed book closes this screen;
        // any other book rebuilds the result list.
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
        if (KReaderLog.enabled)
            KReaderLog.info("BookListActivity#onActivityResult()");

        IntentFilter intentFilter = new IntentFilter(
                DownloadActionReceiver.ACTION_GALNOREX);
        // The receiver is registered on every return here, whatever the request code or result.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, downloadReceiver,
                intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        switch (requestCode) {
            // Only request code 20000 with RESULT_OK reads the extras. On that path data is used
            // without a null check.
            case 20000:
                if (RESULT_OK != resultCode) {
                    // Returns right after super, so super runs exactly once on every path.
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
}
