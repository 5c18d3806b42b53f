package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.db.BookDatabase;
import app.dialog.WaitDialog;
import app.sync.BookDownloader;
import app.sync.SyncTarget;
import java.util.Iterator;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import jp.galnorex.kreader.android.epub.widget.DragView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import model.Book;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter4.ItemBinder,
        GroupDetailShelfView.Listener, BookPagerAdapter.Listener, ViewPager.OnPageChangeListener {
    public static boolean shelfChanged;
    private static boolean photoBook;
    public static boolean isRestoringFromBackground;
    BookDatabase bookDatabase;
    ImageView coverCacheListener;
    private View.OnClickListener seriesHeaderClickListener = new SeriesHeaderClickListener(this);
    private int backgroundAlpha = 255;
    private Book currentBook;

    /**
     * Attaches a click listener that depends on the concrete view type. The checks run in order
     * and the first match returns, so a view matching several types gets only the first listener.
     */
    @Override
    public void bindItem(BookshelfItemView view, List list, long id, GridLayoutManager gridLayoutManager, BookshelfAdapter4 bookshelfAdapter4) {
        // This branch runs before the current shelf is looked up, so it binds even when no shelf
        // view is current. Every later branch needs that shelf and silently binds nothing when it
        // is null.
        if (view instanceof BookshelfPageView2) {
            view.setOnBookClickListener(new BookshelfItemView.BookClickListener() {
                @Override
                public void onBookToggled() {
                    BookshelfViewPagerActivity.this.refreshHeader();
                }

                @Override
                public void onBookOpened(Book book) {
                    if (book instanceof ShelfBook) {
                        ShareHelper.openExternalApp(BookshelfViewPagerActivity.this, book);
                    }
                }
            });
            return;
        }
        BookshelfViewGroup currentShelfView = getCurrentShelfView();
        if (currentShelfView == null) {
            return;
        }
        if (view instanceof PageSizeMarker) {
            ((PageSizeMarker) view).setOnMarkerClickListener(new PageSizeMarker.OnMarkerClickListener() {
                @Override
                public void onMarkerClick(Book book) {
                    if (BookshelfViewPagerActivity.this.hasTypedItem(list)) {
                        BookshelfViewPagerActivity.this.onShelfAction();
                    }
                    currentShelfView.setShowingSeriesId(-1);
                    // This static flag is shared across all instances of the activity, not just
                    // this one.
                    BookshelfViewPagerActivity.shelfChanged = true;
                    BookshelfAdapter4 adapter = (BookshelfAdapter4) ((RecyclerView) currentShelfView.findViewById(R.id.shelf_recycler_view)).getAdapter();
                    if (adapter != null) {
                        List bookItems = adapter.getBooks();
                        // The position is read before removal because removing the book shifts
                        // every later item down by one.
                        int index = bookItems.indexOf(book);
                        bookItems.remove(book);
                        adapter.onItemRemoved(index);
                        ((DragView) currentShelfView.findViewById(R.id.drag_view)).setShelfBookCount(BookshelfViewPagerActivity.this.countShelfBooks(bookItems));
                    }
                }
            });
            return;
        }
        if (view instanceof BookshelfPageView) {
            view.setOnBookClickListener(new SeriesLoadCallback(this, list, currentShelfView, gridLayoutManager, id, bookshelfAdapter4));
            return;
        }
        if (view instanceof GroupDetailShelfView) {
            view.setOnBookClickListener(new GroupBookClickHandler(this, bookshelfAdapter4, list));
            return;
        }
        if (view instanceof ListShelfView) {
            view.setOnBookClickListener(new BookshelfBookOpenHandler(this, bookshelfAdapter4, list));
        }
    }

    class DeleteBooksTask extends AsyncTaskWrapper {
        Dialog progressDialog;
        private List books;

        DeleteBooksTask(List books2) {
            this.books = books2;
        }

        /**
         * Each book is updated on its own, and exceptions are swallowed, so one failing book does
         * not stop the rest. Interrupting the initial 100 ms pause is ignored and the loop still
         * runs.
         */
        protected Void deleteBooks(Void... params) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            Iterator it = this.books.iterator();
            while (it.hasNext()) {
                Book book = (Book) it.next();
                try {
                    book.updateFromServer(BookshelfViewPagerActivity.this.getApplicationContext(), BookshelfViewPagerActivity.this.bookDatabase);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        protected void onBooksDeleted(Void result) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // The confirmation dialog is closed by a separate thread after one second, while the
            // shelf refresh below runs right away.
            final CustomDialog dialog = new CustomDialog.Builder(BookshelfViewPagerActivity.this).setMessage(2131755432).build();
            dialog.show();
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }
                    dialog.dismiss();
                }
            }.start();
            BookshelfViewPagerActivity.this.updateRecyclerViews();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteBooks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBooksDeleted((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // A dialog left over from an earlier run is shown again rather than created a second
            // time. It is not cancelable, so the user cannot dismiss it while the task runs.
            if (this.progressDialog != null) {
                this.progressDialog.show();
                return;
            }
            this.progressDialog = new WaitDialog(BookshelfViewPagerActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    /**
     * A one-shot observer. It detaches itself and drops the live data for that URL before
     * forwarding the state, so each registration reports at most one state.
     */
    private static class DownloadStatusObserver implements Observer {
        private final BookDownloader.DownloadListener callback;

        DownloadStatusObserver(BookDownloader.DownloadListener callback) {
            this.callback = callback;
        }

        @Override
        public void onChanged(Object obj) {
            dispatchState((SyncTarget) obj);
        }

        public void dispatchState(SyncTarget syncTarget) {
            BookDownloadManager.getStatusLiveData(syncTarget.getUrl()).removeObserver(this);
            BookDownloadManager.removeStatusLiveData(syncTarget.getUrl());
            // Dispatches on the ordinal of the download state.
            switch (syncTarget.getHandler().ordinal()) {
                case 2:
                    this.callback.onComplete();
                    return;
                case 6:
                    this.callback.onCancel();
                    return;
                case 4:
                    this.callback.onStatus(syncTarget.getHandler());
                    return;
                case 3:
                    this.callback.onProgress();
                    return;
                default:
                    this.callback.onError();
                    return;
            }
        }
    }

    class LoadShelfTask extends AsyncTaskWrapper {
        Dialog progressDialog;
        private List books;
        private BookshelfAdapter4 shelfAdapter;

        LoadShelfTask(List books2, BookshelfAdapter4 adapter) {
            this.books = books2;
            this.shelfAdapter = adapter;
        }

        /**
         * Removes the given books from the shelf off the calling thread. The params are not used.
         */
        protected Void loadShelfBooks(String... params) {
            BookshelfViewPagerActivity.this.removeBooksFromShelf(this.books);
            return null;
        }

        /**
         * Switches the adapter back to NORMAL mode. The book ranges are updated before the
         * recycler views are redrawn, and the same mode is then applied to the whole activity.
         */
        protected void onShelfLoaded(Void result) {
            super.onPostExecute(result);
            BookshelfAdapter4 adapter = this.shelfAdapter;
            BookshelfItemView.DisplayMode mode = BookshelfItemView.DisplayMode.NORMAL;
            adapter.setDisplayMode(mode);
            BookshelfViewPagerActivity.this.updateBookRanges();
            BookshelfViewPagerActivity.this.updateRecyclerViews();
            BookshelfViewPagerActivity.this.applyDisplayMode(mode);
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            final CustomDialog dialog = new CustomDialog.Builder(BookshelfViewPagerActivity.this).setMessage(2131755535).build();
            dialog.show();
            // The Handler is bound to the looper of the thread that runs this method. It closes
            // the confirmation dialog after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 1000L);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadShelfBooks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onShelfLoaded((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.progressDialog != null) {
                this.progressDialog.show();
                return;
            }
            this.progressDialog = new WaitDialog(BookshelfViewPagerActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }
}
