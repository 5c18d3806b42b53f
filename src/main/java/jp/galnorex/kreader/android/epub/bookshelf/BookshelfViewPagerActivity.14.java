package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import app.sync.BackgroundSyncTask;
import app.sync.BookEntry;
import app.sync.ShelfLoadTask;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfResourceLoader;
import app.db.CoverDao;
import app.db.SkinSettingDao;
import app.dialog.DialogUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ActivityTracker;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.ReaderLog;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.DisplayCutoutHelper;
import jp.galnorex.kreader.android.epub.widget.BaseReaderActivity;
import jp.galnorex.kreader.android.epub.widget.FooterView;

/**
 * Shows bookshelves as pages in a ViewPager, keeps the selected shelf id, and sets the cover
 * opacity from the scroll position.
 */
public class BookshelfViewPagerActivity extends BaseReaderActivity implements BookshelfAdapter4.ItemBinder, BookshelfFragmentPagerAdapter.PageViewProvider, SkinRenderEngine.Listener, ViewPager.OnPageChangeListener {

    /**
     * These static flags are shared by all instances and outlive any single activity.
     */
    private static boolean sReloadShelves = false;
    private static boolean sShowCaseIfNeeded = false;
    private static boolean mIsOnGuide = false;
    private static boolean mIsFirstTime = false;
    private static boolean mIsOnGuideForPopup = false;
    public static boolean mIsStarting = false;
    private static String mGuideKey;
    private static boolean mNeedsMigration = false;
    private static String mInstructionCode;
    public static boolean mLockSelectionMode = false;
    public static boolean mIsSearching = false;
    public static boolean mIsOrderChanged;
    private AlertDialog alertDialog;
    private Toolbar mToolbar;
    private TextView mShelfTitle;
    private TextView mShelfSubtitle;
    TextView mBookCounter;
    int mCurrentPosition;
    private FooterView mFooter;
    ImageView mCoverImage;
    private ImageView mCoverShadowBackground;
    private Drawable mShelfBackground;
    long mCurrentItemId;

    BookDatabase mDatabase;
    private SkinSettingDao mSkinSettingDao;
    private CoverDao mCoverOpacityHelper;
    private boolean mIsPaused;
    private boolean mConfirmOnReload;
    private boolean mInitialized = false;
    private BookshelfResourceLoader.GroupKind mBookshelfType = BookshelfResourceLoader.GroupKind.UNSETTLED;
    private List mBookshelfIds = new ArrayList<>();
    /**
     * mTotalPages starts at 1, so the opacity division has a nonzero divisor until it is changed.
     */
    int mTotalPages = 1;

    private int mCoverOpacityTarget = 255;
    private DownloadActionReceiver mBooksMover = new DownloadActionReceiver(this);
    final LinkedList mBooks = new LinkedList<>();
    private boolean mIsFirstRun = true;
    private View.OnClickListener mOnClickListener = new ViewClickListener(this);

    @Override
    protected void onResume() {
        super.onResume();
        mIsFirstRun = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadActionReceiver.ACTION);
        // NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, mBooksMover, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ApplicationStatus app = (ApplicationStatus) this.getApplicationContext();
        app.setEnabled(false);

        this.updateOrientationFlag();
        //ログイン状態の取得
        boolean logouted = LoginState.isInitialState(this);
        // An initial login state shows the prompt only until mOptionDone is set.
        if (logouted && !mOptionDone) {
            this.showNotificationPrompt();
            this.loadBookshelves();
            this.refreshBooks();
        } else {
            BackgroundSyncTask.startQuiet(this, new BackgroundSyncTask.SimpleCallback() {
                @Override
                public void onDone() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 10 ms after the quiet sync. If the login state is still
                            // initial, nothing is shown.
                            if (!LoginState.isNotInitial(BookshelfViewPagerActivity.this))
                                return;
                            ReaderLog.warn("instructionCode : " + mInstructionCode);
                            // Open dialogs are dismissed first so the message dialog is not
                            // stacked on top of them.
                            BaseReaderActivity.dismissCurrentDialog();
                            DialogUtils.dismissCurrent();
                            LoginDialogUtil.showMessageDialog(BookshelfViewPagerActivity.this, null);
                            if (!EpubTextUtils.isNullOrEmpty(mInstructionCode)) {
                                mInstructionCode = null;
                            }
                        }
                    }, 10);
                }
            }, true);
            // These run right away, without waiting for the background sync to finish.
            this.loadBookshelves();
            this.refreshBooks();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //現在の書棚を保管
        AppPreferences.setCurrentBookshelfIdDate(this, mCurrentItemId);
        if(ActivityTracker.isInForeground()) {
            BookshelfViewGroup view = this.getCurrentShelfView();
            if (view != null) {
                RecyclerView recyclerView = view.findViewById(R.id.bookshelf_page_view);
                BookshelfAdapter4 adapter = (BookshelfAdapter4) recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                // Shelf details are reloaded only in NORMAL mode, not while the shelf is being
                // edited.
                if (BookshelfItemView.DisplayMode.NORMAL == adapter.getDisplayMode()){
                    loadBookFlow(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL);
                }
            }
        }
        // The first onStart after mIsStarting is set only clears the flag and skips the work
        // below.
        if(!BookshelfViewPagerActivity.mIsStarting) {
            // Cover thumbnails are not fetched while the "versionUp" preference is true.
            if(!this.getApplicationContext().getSharedPreferences("VersionUp", MODE_PRIVATE).getBoolean("versionUp", false))
                //表紙画像取得
                this.loadThumbnailUrls();
            if(BookshelfViewPagerActivity.mNeedsMigration) {
                BookshelfViewPagerActivity.mNeedsMigration = false;
            }
            BookInfoSource book = this.mDatabase.findBook(mGuideKey);
            //ガイド表示判定
            boolean showGuide = BookshelfViewPagerActivity.mIsFirstTime && book != null
                    && !EpubDownloadHelper.shouldShowDownloadDialog(this, book);
            // This is a sticky OR: once set, mIsOnGuide stays true until the guide thread's posted
            // runnable clears it.
            BookshelfViewPagerActivity.mIsOnGuide |= (BookshelfViewPagerActivity.mIsOnGuideForPopup || showGuide);
            final Handler handler = new Handler();
            // The thread only posts to the main-thread handler, so the blank-screen change runs on
            // the UI thread. It is started only in the mIsOnGuide branch.
            final Thread guideThread = new Thread(){
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BlankScreenHelper.setBlankScreen(BookshelfViewPagerActivity.this, true);
                            BookshelfViewPagerActivity.mIsOnGuide = false;
                        }
                    });
                }
            };
            // book cannot be null here, because showGuide already requires book != null.
            if (showGuide && book.isAvailable()) {
                try {
                    guideThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if(BookshelfViewPagerActivity.mIsOnGuide) {
                guideThread.start();
            } else if(!this.mConfirmOnReload) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        BlankScreenHelper.setBlankScreen(BookshelfViewPagerActivity.this, false);
                    }
                });
            }
            // The guide book is opened once. The flag and key are then reset so a later start does
            // not open it again.
            if(BookshelfViewPagerActivity.mIsFirstTime) {
                checkAndOpenBook(this.mDatabase.findBook(mGuideKey));
                BookshelfViewPagerActivity.mIsFirstTime = false;
                mGuideKey = "";
            }
            //サービスの停止
            Intent intent = new Intent();
            intent.setAction("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE");
            this.sendBroadcast(intent);
        } else {
            BookshelfViewPagerActivity.mIsStarting = false;
        }
    }

    @Override
    protected void onStop() {
        if(ReaderLog.enabled)
            ReaderLog.d("BookshelfViewPagerActivity#onStop");
        // These are reset so the next focus gain in onWindowFocusChanged runs initialization
        // again.
        this.mIsPaused = false;
        this.mInitialized = false;
        this.mConfirmOnReload = false;
        super.onStop();
        ApplicationStatus app = (ApplicationStatus) this.getApplication();
        app.markRestartRequested();
        app.markDirty();

        BookshelfSyncController syncer = new BookshelfSyncController(this, null,null, null, null);
        syncer.pushShelves();

        BookshelfViewGroup view = this.getCurrentShelfView();
        if (view != null) {
            RecyclerView booksView = view.findViewById(R.id.bookshelf_page_view);
            BookshelfAdapter4 adapter = (BookshelfAdapter4) booksView.getAdapter();
            // A null adapter returns before the static selection and search flags are reset.
            if (adapter == null){
                return;
            }
            if (BookshelfItemView.DisplayMode.EDIT == adapter.getDisplayMode()) {
                // The order is written only when it changed during this edit session.
                if (BookshelfViewPagerActivity.mIsOrderChanged) {
                    saveBookOrder(adapter.getBooks(), this.mCurrentItemId);
                }
                collectSelectableBooks(adapter.getBooks(), adapter);
                BookshelfViewPagerActivity.mLockSelectionMode = false;
                BookshelfViewPagerActivity.mIsSearching = false;
            } else {
                BookshelfViewPagerActivity.mLockSelectionMode = false;
                BookshelfViewPagerActivity.mIsSearching = false;
            }
        } else {
            BookshelfViewPagerActivity.mLockSelectionMode = false;
            BookshelfViewPagerActivity.mIsSearching = false;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        if (!mInitialized) {
            mInitialized = true;

            if (mIsPaused) {
                this.onConfigurationChanged(this.getResources().getConfiguration());
            } else if (BookshelfViewPagerActivity.sReloadShelves) {
                this.onConfigurationChanged(this.getResources().getConfiguration());
                BookshelfViewPagerActivity.sReloadShelves = false;
            } else if (BookshelfViewPagerActivity.sShowCaseIfNeeded) {
                this.updateRecyclerViews();
                this.onConfigurationChanged(this.getResources().getConfiguration());
                BookshelfViewPagerActivity.sShowCaseIfNeeded = false;
            } else {
                // Nothing required a reload, so initialization is not latched and a later focus
                // gain checks the flags again.
                mInitialized = false;
            }
        }
        //ステータスバーの高さ取得
        if (0 == AppPreferences.getStatusbarHeight(this.getApplicationContext()))
        {
            AppPreferences.setStatusbarHeight(this.getApplicationContext(), DisplayCutoutHelper.getStatusBarHeight(this.getWindow()));
        }

        // The dialog stays open while downloads are unfinished.
        if (BookDownloadManager.hasUnfinishedBooks()) return;
        if (alertDialog == null) {
            return;
        }
        if (!alertDialog.isShowing()) {
            return;
        }
        alertDialog.dismiss();
    }

    @Override
    public void onPageSelected(int position) {
        BookOpenViewerState.getInstance().cancelOpen();
        //書棚IDとインデックスの取得
        position = position % mBookshelfIds.size();
        // The list holds boxed Long shelf ids.
        mCurrentItemId = (Long) mBookshelfIds.get(position);
        ApplicationStatus status = (ApplicationStatus) getApplication();
        status.setTimestamp(mCurrentItemId);

        AppPreferences.setCurrentBookshelfIdDate(this, mCurrentItemId);

        //タイトル更新
        this.refreshHeader();

        this.loadBookshelves();

        //リスト更新
        updateRecyclerViews();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onShelfNameChanged(String name) {

    }

    public void refreshView() {
        this.updateRecyclerViews();
    }

    @Override
    public void onEditModeStarted() {
        final BookshelfViewGroup view = this.getCurrentShelfView();
        if (view == null) {
            return;
        }
        RecyclerView books = view.findViewById(R.id.bookshelf_page_view);
        SwipeRefreshLayout pager = view.findViewById(R.id.swipe_layout);
        final BookshelfAdapter4 items = (BookshelfAdapter4) books.getAdapter();
        if (items == null) {
            return;
        }

        // Edit mode can only be entered from NORMAL mode, so repeated calls do nothing.
        if (BookshelfItemView.DisplayMode.NORMAL != items.getDisplayMode()) {
            return;
        }
        items.setDisplayMode(BookshelfItemView.DisplayMode.EDIT);
        items.notifyDataSetChanged();
        // The header is refreshed after the mode switch so it reflects EDIT mode.
        this.updateShelfHeader(mCurrentItemId, items, mShelfTitle, mShelfSubtitle, mBookCounter, mToolbar, mShelfBackground, mCoverShadowBackground, mCoverImage, books, items.getBooks(), view);

        view.findViewById(R.id.book_search).setVisibility(View.GONE);
        view.findViewById(R.id.book_select_mode).setVisibility(View.VISIBLE);
        mFooter.findViewById(R.id.change_view_mode).setVisibility(View.GONE);

        applyViewMode(items.getDisplayMode());
        // Pull-to-refresh is disabled while editing.
        pager.setEnabled(false);
    }

    @Override
    public void onBookUpdated(String bookId, BookEntry bookmark) {
        super.onBookUpdated(bookId, bookmark);
        this.refreshBook(bookId);
    }

    public void updateBrightness(long shelfId, View currentView) {
        CoverDao.CoverRecord coverRecord = this.mCoverOpacityHelper.findByBookShelfId(String.valueOf(shelfId));
        // A cover record with displayFlag 0 leaves mCoverOpacityTarget at its previous value.
        if (coverRecord != null && coverRecord.displayFlag == 0) {
            return;
        }
        //カバー画像不透明度の取得
        float opacity = (float) mCurrentPosition / mTotalPages;
        //小数第2位に四捨五入
        BigDecimal val = new BigDecimal(opacity);
        // Rounding mode 4 is ROUND_HALF_UP, so 0.335 becomes 0.34. The BigDecimal takes the
        // float's exact binary value, so a float that sits just under a .xx5 boundary rounds down.
        double rounded = val.setScale(2, 4).doubleValue();

        mCoverOpacityTarget = (int) ((1.0 - rounded) * 255.0);
        // A single page always gives 0, and a position past the last page gives a negative value
        // that is clamped to 0. The third branch is only reached when the position equals the page
        // count, where the target is already 0. It then becomes 255 unless the todays_book view
        // exists and is visible.
        if (mTotalPages == 1) {
            mCoverOpacityTarget = 0;
        } else if (mCoverOpacityTarget < 0) {
            mCoverOpacityTarget = 0;
        } else if (mTotalPages <= mCurrentPosition) {
            View todayBook = currentView.findViewById(R.id.todays_book);
            if (todayBook == null) {
                mCoverOpacityTarget = 255;
            } else if (LayoutUtils.isViewVisible(BookshelfViewPagerActivity.this, currentView.findViewById(R.id.todays_book))) {
                mCoverOpacityTarget = 0;
            } else {
                mCoverOpacityTarget = 255;
            }
        }
    }

}
