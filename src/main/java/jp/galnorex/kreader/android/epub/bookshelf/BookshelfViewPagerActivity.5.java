package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookshelfLoaderCallbacks;
import shelf.CookieHelper;
import app.bookshelf.ui.ShelfBackgroundAdapter;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.license.DrmUnitUtils;
import app.net.EpubException;
import app.sync.BookDownloadTask2;
import app.sync.FileDeleteTask;
import app.sync.ProductInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.widget.DragView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

public class BookshelfViewPagerActivity extends KreaderBaseActivity
        implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener,
                BookPagerAdapter.PageViewProvider, androidx.viewpager.widget.b_2.j_2 {

    int startIndex = 0;
    int pageCount = 1;
    long shelfId;
    int scrollPosition;
    SQLiteDatabase database;
    BookshelfDao2 shelfRepository;
    BookDatabase bookRepository;
    ImageView coverView;
    int currentPosition;
    private ImageView bookmarkView;
    private Toolbar toolbar;

    private static boolean isRecovering = false;
    public static boolean restoringFromBackground = false;
    public static boolean editModeActive = false;
    private static boolean sShelfLocked = false;
    boolean screenSizeChanged;
    private int dimAlpha = 255;
    private boolean multiWindowMode = false;
    ShelfPlacement navigator;

    private BookInfoSource currentBook;
    private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

    /**
     * 状態に応じて本を削除・除外し、残った本のファイルを確認してから本棚を読み込む
     */
    private void splitAndProcessBooks(final List bookList, boolean bool) {
        // Branch order decides the outcome for a book in several states: new wins over locked, and
        // locked wins over completed. New books are deleted by version, locked ones are removed
        // from the repository, and completed ones are always kept.
        final List<BookInfoSource> remainingBooks = new ArrayList<>();
        for (Object item : bookList) {
            BookInfoSource book = (BookInfoSource) item;
            if (book.isNew()) {
                bookRepository.deleteByName(book.getVersion(), getApplicationContext());
            } else if (book.isLocked()) {
                bookRepository.removeBook(this, book);
                if (BookDownloadManager.isFinishedListed(book.getVersion(), ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK)) {
                    // A removed locked book also has its finished-download entry dropped under the
                    // sample-book product type, so that list no longer names it.
                    BookDownloadManager.removeFinishedEntry(book.getVersion(), ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK);
                }
            } else if (book.isCompleted()) {
                remainingBooks.add(book);
            } else {
                // An unfinished book is kept only if it can be opened when the flag is set. When
                // the flag is clear, it is kept unless it is a PlaceholderBook.
                if (bool) {
                    if (isBookOpenable(book)) {
                        remainingBooks.add(book);
                    }
                } else if (!(book instanceof PlaceholderBook)) {
                    remainingBooks.add(book);
                }
            }
        }

        showLoadingDialog();
        final List<String> deleteKeys = new ArrayList<>();

        // Only kept books whose files are unavailable get deleted. Placeholders are skipped
        // because they have no files of their own.
        for (BookInfoSource book : remainingBooks) {
            if (!book.isAvailable(this) && !(book instanceof PlaceholderBook)) {
                deleteKeys.add(book.getVersion());
            }
        }

        // Loading waits for the delete callback, so it never reads files that are still being
        // removed. With nothing to delete, it loads at once on the calling thread. Both the
        // original list and the kept list are passed on.
        if (!deleteKeys.isEmpty()) {
            new FileDeleteTask(this, deleteKeys.toArray(new String[0]),
                    new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteComplete() {
                            loadBookshelfData(bookList, remainingBooks);
                        }
                    }).executeOnThreadPool(new Void[0]);
        } else {
            loadBookshelfData(bookList, remainingBooks);
        }
    }

    /**
     * Clears the saved list position first. It always requests reading and recovery for the given
     * uuid. NEW_TASK lets a non-Activity context start it, and CLEAR_TOP with SINGLE_TOP reuses a
     * running instance instead of stacking another.
     */
    private void restartWithBookUuid(Context ctx, String str) {
        Intent intent = new Intent();
        BookListActivity.clearSavedPosition(ctx);
        intent.setClass(ctx, BookshelfViewPagerActivity.class);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity",
                MyBookListActivity.class);
        intent.putExtra("ExitViewer", true);
        intent.putExtra("StartReadingBook", true);
        intent.putExtra("ContinuedBookUuid", str);
        intent.putExtra("RecoverProcess", true);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    /**
     * The notice is shown before the delete task starts, so it appears while the deletion runs off
     * the main thread.
     */
    final void runBookTaskWithDialog(final List list) {
        Notifier.show(
                this,
                getText(2131755815),
                getClass().getName(),
                getText(2131755836)
        );
        new DeleteBooksTask(list).executeOnThreadPool(new Void[0]);
    }

    private void handleBookOpen(BookInfoSource book) {
        // The book is refreshed first so every state check below reads current values. Each branch
        // hides the loading dialog before showing its own UI.
        bookRepository.refreshBook(book);
        if (book.isSample()) {
            hideLoadingDialog();
            final String localOriginalKey = getString(2131755416);
            if (book.isPurchased()) {
                // A purchased sample whose DRM unit exists goes through the loader callbacks.
                // Every other sample opens the viewer directly.
                if (DrmUnitUtils.unitExists(this, book)) {
                    BookshelfLoaderCallbacks.start(s1(), this, bookRepository, book, localOriginalKey);
                } else {
                    openBookViewer(book, bookRepository, this, localOriginalKey);
                }
            } else {
                openBookViewer(book, bookRepository, this, localOriginalKey);
            }
        } else {
            // A book that is not new, locked or bookmarked is sent to license recovery when the
            // network is up, and nothing else runs.
            if (!book.isNew() && !book.isLocked() && !book.isBookmarked()
                    && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                hideLoadingDialog();
                recoverBalances(book, bookRepository, this);
                return;
            }
            if (!book.isRecoveryRestricted()) {
                hideLoadingDialog();
                try {
                    Notifier.show(
                            this,
                            getText(2131755820),
                            getClass().getName(),
                            getText(2131755801)
                    );
                    book.startSync(bookRepository, this, isRecovering);
                    // The recovery flag is cleared only when the sync starts without an exception.
                    // A failed start leaves it set for the next open.
                    isRecovering = false;
                } catch (EpubException e) {
                    // 同期を開始できなかった場合は何もしない
                }
                return;
            }
            hideLoadingDialog();
            KreaderBaseActivity.showAlertDialog(new AlertDialog.Builder(this)
                    .setTitle(2131755198)
                    .setMessage(2131755197)
                    .setPositiveButton(2131756185, null));
        }
    }

    public static void startMyBookList(Context useContext, boolean showViewer, String bookCode, boolean previousBookDownload, boolean isRecovering) {
        // Same as the flagged variant with a fresh direct start turned off.
        startMyBookListWithFlags(useContext, showViewer, bookCode, previousBookDownload, isRecovering, false);
    }

    private AlertDialog.Builder createErrorDialogBuilder() {
        return new AlertDialog.Builder(this)
                .setTitle(2131755313)
                .setMessage(2131755312)
                .setNegativeButton(2131756185, null);
    }

    /**
     * ライセンスユニットを入れ替えて本を復元する
     */
    public static void recoverBalances(BookInfoSource targetBook, BookshelfStore2 store, Activity activity) {
        KReaderLog.debug("recovery bals : ライセンスユニットの入れ替えを行います");

        SyncCallback callback = new SyncCallback(activity, targetBook, store);
        // A new single-thread executor is created on each call, so CookieHelper runs off the
        // calling thread. Its result reaches SyncCallback.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CookieHelper helper = new CookieHelper(activity, callback, targetBook);
        executor.execute(helper);
    }

    public static void startMyBookListWithFlags(Context callerCtx, boolean showViewer, String bookCode, boolean downloadPrevious, boolean restoreNeeded, boolean startFresh) {
        // The static flag is set before the launch and read later by checkAndOpenBook and
        // handleBookOpen. restoringFromBackground is always set to true.
        isRecovering = restoreNeeded;
        BookshelfViewPagerActivity.restoringFromBackground = true;
        Intent intent = new Intent();
        intent.setClass(callerCtx, MyBookListActivity.class);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity",
                MyBookListActivity.class);
        intent.putExtra("ExitViewer", true);
        intent.putExtra("StartReadingBook", showViewer);
        intent.putExtra("ContinuedBookUuid", bookCode);
        intent.putExtra("PreviousBookDownload", downloadPrevious);
        // There is no NEW_TASK flag, so the caller needs an Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PageViewActivity.hasStartKey, restoreNeeded);
        intent.putExtra("DirectStartReadingBook", startFresh);

        callerCtx.startActivity(intent);
    }


    /**
     * リカバリー処理を開始
     */
    public static void startRestoration(Context context) {
        // 本棚に戻るようにIntentを組み立て
        Intent intent = new Intent();
        intent.setClass(context, BookshelfViewPagerActivity.class);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity",
                MyBookListActivity.class);
        intent.putExtra("Restoration", true);
        // NEW_TASK allows a restart from any context. The Restoration extra is the only request
        // sent.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void startDownloadRequest(BookDownloadTask2.FinishListener listener) {
        new BookDownloadTask2(listener, this);
    }

    /**
     * ツールバーの位置に応じてスクロール位置を求めるか、ツールバーの表示を切り替える
     */
    private void setupToolbar(long currentShelfId, View rootView) {
        View appBar = rootView.findViewById(2131297984);
        // Without the app bar the dim level resets to fully opaque (255) and nothing is measured.
        if (appBar == null) {
            dimAlpha = 255;
            return;
        }

        boolean appBarVisible = LayoutUtils.isViewVisible(this, rootView.findViewById(2131297984));

        if (appBarVisible) {
            // Measured only once while startIndex is unset. The gap is the background top minus
            // the app bar top in window coordinates, for example 240 − 72 = 168.
            if (startIndex <= 0) {
                this.startIndex = LayoutUtils.getStatusBarHeight(getApplicationContext());
                int[] statusLocation = new int[2];
                int[] appBarLocation = new int[2];
                rootView.findViewById(2131297984).getLocationInWindow(statusLocation);
                rootView.findViewById(2131296831).getLocationInWindow(appBarLocation);

                pageCount = appBarLocation[1] - statusLocation[1];
            }
            toolbar.removeAllViews();
            toolbar.setBackground(null);

            bookmarkView.setImageResource(2131230963);
            coverView.setImageResource(2131231013);

        } else {
            final int[] backgroundLoc = new int[2];
            rootView.findViewById(2131296831).getLocationInWindow(backgroundLoc);

            // Example: a background top of 400, a position of 100 and a start index of 72 give an
            // offset of 228. An offset of zero or less falls back to the measured gap, which stays
            // 1 if it was never measured.
            int topOffset = backgroundLoc[1] - currentPosition - startIndex;

            if (topOffset > 0) {
                this.scrollPosition = topOffset;
            } else {
                this.scrollPosition = pageCount;
            }
            updateBrightness(currentShelfId, rootView);
        }
    }

    /**
     * 本棚編集画面を開く（本棚が存在しない場合は終了する）
     */
    private void openEditBookshelf() {
        String timeStamp = ((ApplicationStatus) getApplication()).getTimestamp();
        boolean isExist = shelfRepository.exists(timeStamp);
        // If no shelf matches the application timestamp, the activity finishes instead of opening
        // the editor. The result returns under request code 10001.
        if (!isExist) {
            finish();
            return;
        }
        Intent editIntent = new Intent();
        editIntent.setClass(getApplicationContext(), EditBookshelfActivity.class);
        editIntent.putExtra("bookshelfId", String.valueOf(shelfId));
        startActivityForResult(editIntent, 10001);
    }

    final void checkAndOpenBook(final BookInfoSource book) {
        // Opening waits for the minimum-version check, and a failure only shows the update dialog.
        // An unavailable book shows its options. In recovery, the download-dialog check is
        // skipped.
        new MinimumVersionCheckTask(this, new MinimumVersionCheckTask.ResultCallback() {
            @Override
            public void onFailure() {
                MinimumVersionCheckTask.showUpdateDialog(BookshelfViewPagerActivity.this);
            }

            @Override
            public void onSuccess() {
                if (!book.isAvailable(BookshelfViewPagerActivity.this)) {
                    showItemOptions(book);
                } else if (isRecovering) {
                    handleBookOpen(book);
                } else {
                    if (EpubDownloadHelper.shouldShowDownloadDialog(BookshelfViewPagerActivity.this, book)) {
                        openBook(book);
                    } else {
                        handleBookOpen(book);
                    }
                }
            }
        }).executeOnThreadPool(new Void[0]);
    }

    private void refreshBookshelfItems(long shelfId, BookshelfAdapter4 adapter, BookshelfViewGroup parent) {
        final BookshelfItemView.DisplayMode NORMAL = BookshelfItemView.DisplayMode.NORMAL;

        // 通常モード以外では一覧を作り直さない
        final BookshelfItemView.DisplayMode adapterMode = adapter.getDisplayMode();
        // Outside normal mode the padding is still reset to normal and the empty view is updated.
        if (NORMAL != adapterMode) {
            ((DragView) parent.findViewById(2131296355))
                    .setRecyclerViewPadding(NORMAL);

            updateEmptyView(parent, adapter);
            applyViewMode(adapter.getDisplayMode());
            return;
        }

        // Re-fetch book list and regroup
        List currentItems = adapter.getBooks();
        // The fresh list is fetched before the old entries are removed. The first element is kept,
        // and groups are inserted after it at index 1, so the list must not be empty.
        List freshBooks = navigator.listBooks(shelfId, bookRepository, shelfRepository);
        removeNonBookItems(currentItems);

        List groupedEntries = groupBooksBySeries(freshBooks, shelfId, parent);
        currentItems.addAll(1, groupedEntries);

        adapter.notifyItemsChanged();
        ((DragView) parent.findViewById(2131296355))
                .setRecyclerViewPadding(NORMAL);

        updateEmptyView(parent, adapter);
        applyViewMode(adapter.getDisplayMode());
    }

    /**
     * ストアを開く
     */
    public static void openStoreWithUuid(Context appCtx, String bookUUID, Boolean newStack) {
        showSubscriptionConfirm(appCtx);
        StoreLauncher.openStoreUrl(appCtx, bookUUID, newStack);
    }

    final void removeNonBookItems(List items) {
        // Walks backward so a removal never shifts an index that is still to be visited. Index 0
        // is never checked. Example: [H, A, G, B] becomes [H, A, B] when only G is not a BookInfo.
        int i = items.size() - 1;
        // 先頭の要素は残す
        while (i > 0) {
            if (!(items.get(i) instanceof BookInfo)) {
                items.remove(i);
            }
            i--;
        }
    }

    /**
     * RecyclerViewの更新
     */
    private void updateRecyclerViews() {
        BookshelfViewGroup currentView = getCurrentShelfView();
        // If the page, either adapter is missing, normal mode is applied and nothing is refreshed.
        if (currentView == null) {
            applyViewMode(BookshelfItemView.DisplayMode.NORMAL);
            return;
        }
        RecyclerView shelfRecycler = (RecyclerView) currentView.findViewById(2131296820);
        RecyclerView bgRecycler = (RecyclerView) currentView.findViewById(2131296821);
        ShelfBackgroundAdapter bgAdapter = (ShelfBackgroundAdapter) bgRecycler.getAdapter();
        BookshelfAdapter4 shelfAdapter = (BookshelfAdapter4) shelfRecycler.getAdapter();

        if (shelfAdapter == null) {
            applyViewMode(BookshelfItemView.DisplayMode.NORMAL);
            return;
        }
        if (bgAdapter == null) {
            applyViewMode(BookshelfItemView.DisplayMode.NORMAL);
            return;
        }
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) currentView.findViewById(2131297913);

        // ダウンロード中の本がある間は引っ張って更新を無効にする
        if (BookDownloadManager.getActiveAndQueued().isEmpty()) {
            swipeLayout.setEnabled(true);
        } else {
            swipeLayout.setEnabled(false);
        }
        refreshGroupItems(bgAdapter,
                shelfId,
                shelfAdapter,
                shelfRepository.getNewSkinId(shelfId),
                currentView);

        setupDragView(currentView, shelfRecycler, shelfAdapter);
    }

}
