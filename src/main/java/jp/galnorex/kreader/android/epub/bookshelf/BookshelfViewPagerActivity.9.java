package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.auth.token.TokenStore;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfDisplay.DisplayMode;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.BookshelfAction;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.BookshelfScreen;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.ShelfChangeLog;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.ShelfKey;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.ImageLoader;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookSortMode;
import app.sync.BookEntry;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter4.ItemBinder, ShelfActions.ShelfActionListener, BookPagerAdapter.PageViewProvider, ViewPager.OnPageChangeListener {
    /**
     * Static, so the flag set by markBookshelfReady is shared by every instance of this activity.
     */
    private static boolean bookListLoaded;
    public static boolean autoSortDisabled;
    private boolean inTransition;
    private int scrollOffset;
    private int firstVisiblePosition;
    private AlertDialog confirmDialog;
    private BookInfoSource currentBook;
    long shelfId;
    BookshelfDao2 shelfRepository;
    BookDatabase bookRepository;
    ShelfPlacement navigator;
    private boolean initialLoad = true;
    boolean detailShowing = true;
    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);
    final LinkedList pendingBooks = new LinkedList();
    private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

    private void sortByManualOrder(BookshelfViewGroup shelfView, RecyclerView recyclerView, BookshelfAdapter4 adapter) {
        // Manual order uses the NORMAL display mode. The header views are updated from the
        // adapter's mode after the redraw.
        adapter.setDisplayMode(DisplayMode.NORMAL);
        applyViewMode(DisplayMode.NORMAL, shelfView, this.shelfId, adapter, recyclerView);
        this.setupDragView(shelfView, recyclerView, adapter);
        adapter.notifyDataSetChanged();
        this.updateDisplayModeViews(adapter.getDisplayMode());
        // The change is synced only when auto sort is disabled. Otherwise only the local display
        // switches to manual order.
        if(autoSortDisabled) {
            ShelfChangeLog changeLog = new ShelfChangeLog();
            BookSortMode previousOrder = this.shelfRepository.getOrder(this.shelfId);
            long orderChangeTime = this.shelfRepository.getOrderChangeTime(this.shelfId);
            changeLog.after.put(ShelfKey.SHELF_ID, String.valueOf(this.shelfId));
            // The new order is recorded as HAND. The order it replaces is kept as history, and the
            // time of the change is sent as a timestamp with a zone offset.
            changeLog.after.put(ShelfKey.AUTO_ORDER, String.valueOf(BookSortMode.HAND.value));
            changeLog.after.put(ShelfKey.AUTO_ORDER_HISTORY, String.valueOf(previousOrder.value));
            changeLog.after.put(ShelfKey.MANUAL_ORDER_TIME, FormatUtils.format(orderChangeTime, "yyyy-MM-dd\'T\'HH:mm:ss.SSSZZZZZ"));
            (new BookshelfSyncController(this, BookshelfScreen.BOOKSHELF, BookshelfAction.BOOK_SORT_MANUAL, null, changeLog)).syncShelfAndReload();
        }

    }

    private void refreshBook(String bookId) {
        this.updateRecyclerViews();
    }

    private void loadThumbnailUrls() {
        int bookCount = this.bookRepository.count();
        int cachedCount = BookImageCache.getCacheCount(this);
        // Nothing is loaded when the image cache already counts at least as many entries as there
        // are books.
        if(bookCount <= cachedCount) {
            return;
        }
        // A run that is paging sets inTransition, and no new task is started while it is true.
        if(!this.inTransition) {
            (new AsyncTaskWrapper<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void ... params) {
                    // The work runs only when the image loader is off or the activity is
                    // initialized. An initialized run also clears initialLoad.
                    if(!ImageLoader.enabled || BookshelfViewPagerActivity.this.isInitialized()) {
                        if(BookshelfViewPagerActivity.this.isInitialized()) {
                            BookshelfViewPagerActivity.this.initialLoad = false;
                        }

                        BookshelfViewPagerActivity.this.inTransition = true;
                        HashMap urlsByUuid = new HashMap();
                        // The last book is left out of the count, so a shelf with one book or none
                        // skips loading entirely. With 2500 books, remaining starts at 2499, then
                        // drops to 1499 and 499, and the third page takes it below zero, which
                        // ends the loop.
                        int remaining = BookshelfViewPagerActivity.this.bookRepository.count() - 1;
                        int offset = 0;

                        // Thumbnails are loaded page by page while the network and the login token are available
                        if(remaining > 0) {
                            while(NetworkUtils.isNetworkAvailable(BookshelfViewPagerActivity.this) && (new TokenStore(BookshelfViewPagerActivity.this)).hasToken()) {
                                Cursor cursor = BookshelfViewPagerActivity.this.bookRepository.getThumbnailPage(offset);

                                String[] uuids;
                                try {
                                    uuids = new String[cursor.getCount()];

                                    while(cursor.moveToNext()) {
                                        String thumbnailUrl = cursor.getString(cursor.getColumnIndex("_thumbnail_image_url"));
                                        String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
                                        urlsByUuid.put(uuid, thumbnailUrl);
                                        // Each uuid is stored at its cursor position, so the array
                                        // follows the query order and has one slot per row.
                                        uuids[cursor.getPosition()] = uuid;
                                    }
                                } catch (RuntimeException e) {
                                    if(KReaderLog.enabled) {
                                        KReaderLog.debug("failed to load image urls", e);
                                    }

                                    // The failure is rethrown after logging, and the finally block
                                    // closes the cursor on both paths.
                                    throw e;
                                } finally {
                                    cursor.close();
                                }

                                Rect rect = new Rect(-1, -1, -1, -1);
                                BookImageCache.preloadImages(uuids, urlsByUuid, BookshelfViewPagerActivity.this.getApplicationContext(), rect);
                                remaining -= 1000;
                                offset += 999;
                                boolean offline = false;

                                // Waits up to 15 seconds before the next page, noting a lost connection or token
                                for(int second = 0; second < 15; ++second) {
                                    if(!NetworkUtils.isNetworkAvailable(BookshelfViewPagerActivity.this) || !(new TokenStore(BookshelfViewPagerActivity.this)).hasToken()) {
                                        offline = true;
                                    } else {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }

                                if(offline || remaining <= 0) {
                                    break;
                                }
                            }
                        }

                        BookshelfViewPagerActivity.this.inTransition = false;
                        return null;
                    } else {
                        return null;
                    }
                }
            }).executeOnThreadPool(new Void[0]);
        }
    }

    public static void markBookshelfReady() {
        bookListLoaded = true;
    }

    /**
     * When the download queue is empty, every completion closes an open dialog, whatever book it
     * shows.
     */
    @Override
    public void onDownloadComplete(String bookId, BookEntry entry) {
        // While downloads are queued, only the book of the open dialog is handled
        if(BookDownloadManager.getQueuedBooks().size() != 0) {
            if(this.currentBook == null || !this.currentBook.getVersion().equals(bookId)) {
                return;
            }
        }

        // The dialog, its reference and the current book are cleared together, so a later callback
        // cannot match the closed dialog's book.
        if(this.confirmDialog != null && this.confirmDialog.isShowing()) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
            this.currentBook = null;
        }

        this.refreshBook(bookId);
    }

    @Override
    public void onDownloadFailed(String bookId, BookEntry entry) {
        super.onDownloadFailed(bookId, entry);
        if(this.currentBook != null && TextUtils.equals(this.currentBook.getVersion(), bookId)) {
            if(this.confirmDialog != null && this.confirmDialog.isShowing()) {
                this.confirmDialog.dismiss();
                this.confirmDialog = null;
                this.currentBook = null;
            }
        }

        super.onDownloadFailed(bookId, entry);
        this.refreshBook(bookId);
    }

    @Override
    public synchronized void onShelfAction() {
        BookshelfViewGroup shelfView = this.getCurrentShelfView();
        if(shelfView != null) {
            RecyclerView recyclerView = (RecyclerView)shelfView.findViewById(2131296820);
            BookshelfAdapter4 adapter = (BookshelfAdapter4)recyclerView.getAdapter();
            boolean changed = false;
            boolean foundEmpty = false;
            if(adapter != null) {
                List books = adapter.getBooks();
                ImageView imageView = (ImageView)shelfView.findViewById(2131296739);
                if(imageView != null) {
                    // 4 is View.INVISIBLE, so the image keeps its space in the layout.
                    imageView.setVisibility(4);
                }

                ArrayList changedPositions = new ArrayList();
                Iterator iterator = books.iterator();
                BookInfoSource emptyItem = null;

                // Marks unready items as ready; stops once the empty item is found and something changed
                while(iterator.hasNext()) {
                    BookInfoSource book = (BookInfoSource)iterator.next();
                    if(book instanceof EmptyBookInfo) {
                        emptyItem = book;
                        foundEmpty = true;
                    }

                    if(book instanceof BookshelfItem) {
                        BookshelfItem item = (BookshelfItem)book;
                        if(!item.isReady()) {
                            int position = books.indexOf(book);
                            changedPositions.add(Integer.valueOf(position));
                            item.setReady(true);
                            changed = true;
                        }
                    }

                    // Items after the point where both conditions hold stay not ready.
                    if(foundEmpty && changed) {
                        break;
                    }
                }

                // These notifications use positions taken before the empty item is removed, and
                // they are sent before that removal.
                Iterator positions = changedPositions.iterator();

                while(positions.hasNext()) {
                    adapter.notifyItemChanged((Integer)positions.next());
                }

                if(emptyItem != null) {
                    GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
                    // The index is read before the removal, so notifyItemRemoved gets the position
                    // the adapter still shows.
                    int emptyIndex = books.indexOf(emptyItem);
                    int visiblePosition = layoutManager.Q1();
                    // The saved first position and offset are reapplied when the layout reports -1
                    // or a position at or past the empty item.
                    if(visiblePosition == -1 || visiblePosition >= emptyIndex) {
                        layoutManager.scrollToPositionWithOffset(this.firstVisiblePosition, this.scrollOffset);
                    }

                    books.remove(emptyItem);
                    adapter.notifyItemRemoved(emptyIndex);
                }

                // 8 is View.GONE. The detail position and series id are then reset to -1.
                shelfView.findViewById(2131296457).setVisibility(8);
                this.detailShowing = true;
                shelfView.setDetailBookPosition(-1);
                shelfView.setShowingSeriesId(-1);
            }

        }
    }

    public ShelfPlacement getNavigator() {
        return this.navigator;
    }

    @Override
    public void onSelectionChanged() {
        this.refreshHeader();
    }
}
