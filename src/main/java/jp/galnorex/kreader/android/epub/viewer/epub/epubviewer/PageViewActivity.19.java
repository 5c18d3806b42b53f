package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.books.api.BookConfig;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.ShelfDataStore;
import app.db.SkinRepository;
import app.license.NamedNumber;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import com.talbeza.bookreader.BookPageView;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    BookPageView pageView;
    private EpubViewerMenu menu;
    private ShelfDataStore viewerSettings;

    private String bookId2;
    private boolean isLoading = false;
    private GestureDetector gestureDetector;
    int currentPage;
    /**
     * Runs on every global layout pass, so refreshLayout must tolerate repeated calls.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            refreshLayout();
        }
    };
    BookshelfStore2 bookRepository;
    BookInfoSource book;
    private FontStorageType sessionHelper;
    private NamedNumber settings;
    private String bookId;
    private double pageRatio;
    private BookConfig notesManager;
    int selectedIndex = -1;
    private AudioPlaybackController mediaPlayer;
    private boolean analysisFinished = false;
    private boolean forceRefresh = false;
    String bookUrl;
    private boolean pendingFlag = false;
    private String bookTitle2;
    private String bookId4;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    SkinRepository highlightStore;
    boolean isReady = false;
    private boolean firstRun = true;
    float pageScale;
    private boolean isDirty = false;
    private String pendingUrl;

    protected NamedNumber getSettings() {
        return settings;
    }

    protected int getLayoutWidth() {
        return 150;
    }

    protected String getContentPath() {
        return bookTitle2;
    }

    public FontStorageType getSessionHelper() {
        return sessionHelper;
    }

    @Override
    protected void onDataReady() {
    }

    public BookConfig getNotesManager() {
        return notesManager;
    }

    public BookInfoSource getBook() {
        return book;
    }

    public BookPageView getBookPageView() {
        return pageView;
    }

    public String getCurrentUrl() {
        return bookUrl;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public String getLastUriString(Uri[] results) {
        // A null or empty array yields null.
        if (results == null) {
            return null;
        } else {
            if (results.length < 1) {
                return null;
            }

            //複数選択されても一番最後のUriを採用
            String uriString = null;
            // Only the last Uri counts; if that element is null the result is null even when
            // earlier elements are set.
            Uri uri = results[results.length - 1];
            if (uri != null) {
                uriString = results[results.length - 1].toString();
            }
            return uriString;
        }
    }

    @Override
    public void onSuccess() {
        // 処理なし
    }

    /**
     * Note が必要か否かを示す.
     */
    @Override
    public boolean needsMarkMemo() {
        // Mark memos also need the reading point to be unrestricted, not only the mark memo flag;
        // the sync preference must be enabled as well.
        if (getReaderPreferences().isMarkMemoSyncEnabled()) {
            if (this.book.isSyncRestricted()) {
                return false;

            } else if (this.book.isReadingPointRestricted()) {
                return false;

            } else {
                return !this.book.isMarkMemoRestricted();
            }

        }
        return false;
    }

    /**
     * しおりが必要か否かを示す.
     */
    @Override
    public boolean needsLastReadingPoint() {
        // The reading point is requested only when sync is enabled and neither sync nor reading
        // points are restricted for this book.
        if (getReaderPreferences().isReadingPointSyncEnabled()) {
            if (this.book.isSyncRestricted()) {
                return false;

            } else {
                return !this.book.isReadingPointRestricted();
            }

        }
        return false;
    }

    @Override
    public void showBookmarkMemo() {
        // The debug toast appears only when logging is enabled and the store reports no merge for
        // this URL.
        if (this.viewerSettings.isEnabled(this.bookUrl)) {
            showToast(2131756412, null, true);
            this.menu.resetProgress();
        } else if (KReaderLog.enabled) {
            showToast(null, "☆付箋が正常にマージされた", false);
        }
    }

    /**
     * しおり位置をページビューに適用する.
     */
    @Override
    public void showReadingPoint() {
        // Skip applying the reading point while pendingFlag is set or bookId2 is non-empty.
        if (this.pendingFlag) {
            return;
        }
        if (!EpubTextUtils.isNullOrEmpty(this.bookId2)) {
            return;
        }
        // The stored database handle can be closed; reopen it and rebuild the repository on the
        // new handle before reading.
        if (!this.database.isOpen()) {
            if (this.dbHelper == null) {
                this.dbHelper = new DatabaseHelper(this.getApplicationContext());
            }

            this.database = this.dbHelper.getWritableDatabase();
            this.bookRepository = new BookDatabase(this, this.database);
        }
        String point = this.bookRepository.getTitle(this.bookUrl);
        if (point == null) {
            if (KReaderLog.enabled) {
                showToast(null, "☆サーバのしおり情報なし", false);
            }
            return;
        }
        // Normalize to the prefixed form so the comparison below matches the stored reading point.
        point = this.withCfiPrefix(point);

        // Act only when the server point differs from the current one. The page count is reset and
        // the new point stored before any navigation.
        if (!point.equals(this.book.getReadingPoint())) {
            this.setAmountReadPages(0);
            this.isReady = true;
            this.book.setReadingPoint(point);
            // Without paging support and before analysis finishes, the point is only stored.
            // isReady stays true and no navigation happens.
            if (!this.isPagingSupported() && !this.analysisFinished) {
                this.isReady = true;
                this.showToast(2131756005, null, true);
                return;
            }

            // Both navigation branches clear isReady once the jump is requested; an empty point
            // falls back to w0(1, null).
            if (!EpubTextUtils.isNullOrEmpty(point)) {
                this.pageView.x0(Uri.parse(point), null);
                this.isReady = false;
                this.showToast(2131756005, null, true);
                return;
            } else if (!KReaderLog.enabled) {
                this.pageView.w0(1, null);
                this.isReady = false;
                this.showToast(2131756005, null, true);
                return;
            } else {
                showToast(null, "☆サーバのしおり情報なし", false);
                this.pageView.w0(1, null);
                this.isReady = false;
                this.showToast(2131756005, null, true);
                return;
            }
        } else {
            return;
        }
    }

    @Override
    public void showBookmarkPage() {
        if (KReaderLog.enabled) {
            showToast(null, "☆付箋受信に成功しました", false);
        }

        if (this.book.isMarkMemoRestricted()) {
            this.refreshBookmarkMenu();
        }

    }

    @Override
    public void onLoginFailed() {
        this.showToast(2131756055, null, true);
    }

    @Override
    public void onLastReadingPointInputError() {
        this.showToast(2131756004, null, true);
    }

    @Override
    public void onBookmarkInputError() {
        this.showToast(2131756410, null, true);
    }

    @Override
    public void onNetworkError() {
        // The flag is static, so this toast appears once across activity instances while the flag
        // stays set.
        if (!ReadingNotesSyncTask.errorToastShown) {
            this.showToast(2131756344, null, true);
            ReadingNotesSyncTask.errorToastShown = true;
        }

    }

    @Override
    public void onMaintenance() {
        // The flag is static; it limits this toast to one showing while it stays set.
        if (!BookInfoUpdateTask.ready) {
            this.showToast(2131756344, null, true);
            BookInfoUpdateTask.ready = true;
        }

    }

    @Override
    public void onConflict() {
        if (this.highlightStore.isEnabled(this.bookUrl)) {
            this.showToast(2131756057, null, true);
            this.menu.markConflictResolved();
        } else if (KReaderLog.enabled) {
            showToast(null, "☆マークが正常にマージされた", false);
        }
    }

    @Override
    public void onMarkMemoInputError() {
        this.showToast(2131756055, null, true);
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return this.bookRepository;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the views do, and its result is ignored so normal
        // dispatch always continues.
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only a bare "solnevex(...)" with at least one character inside the parentheses gets the
     * prefix, e.g. "solnevex(/6/4)" becomes the prefix followed by "solnevex(/6/4)"; already
     * prefixed or other strings pass through unchanged. A null uri throws NullPointerException.
     */
    public String withCfiPrefix(String uri) {
        boolean matchesCfi = uri.matches("^epubcfi\\(.+\\)$");
        if (matchesCfi) {
            uri = AppStrings.CFI_URI_PREFIX + uri;
        }

        return uri;
    }


    public String getDefaultTitle() {
        return null;
    }

    public int getPageIndex() {
        return this.getExtremePageNumber(true);
    }

    public void showOverlay(String defaultTitle, String defaultAuthor, int totalPages, int pageIndex) {
        if (this.menu != null) {
            this.menu.showReadingState(defaultTitle, defaultAuthor, totalPages, pageIndex);
        }
    }

    public void hideOverlay(String defaultTitle, String defaultAuthor, int totalPages, int pageIndex) {
        if (this.menu != null) {
            this.menu.showLoadingState(defaultTitle, defaultAuthor, totalPages, pageIndex);
        }
    }

    public void onSwipeModeChanged() {
        if (this.menu == null) {
            return;
        }
        this.menu.rebuildPaging();
    }

    public void updateMenuInfo(String text, int value) {
        if (this.menu == null) {
            return;
        }
        this.menu.updateInfo(text, value);
    }

    public void goToPage(int page) {
        // Read the field once into a local so the null check and the call see the same controller.
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        controller.seekTo(page);
    }

    public void pauseReader() {
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        controller.pause();
    }

    public void resumeReader() {
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        controller.resume();
    }

    public void closeReader() {
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        // Stop, then release, then null the field so later pause, resume and seek calls become
        // no-ops.
        controller.stopAndRelease();
        this.menu.updateMediaPlayerVisibility(true);
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    /**
     * rectF holds percentages of sizeW and sizeH. With sizeW 1000 and left 10, right 60, the
     * source spans 100 to 600 (500 px); at a view scale of 2 the output is 1000 px wide. The
     * scaled width and height must each be at least 1 px, or createBitmap throws.
     */
    Bitmap cropForShare(int sizeW, int sizeH, RectF rectF, Bitmap bitmap) {
        float scale = sizeW;
        int scaledLeft = (int)(rectF.left * scale * 0.01);
        scale = sizeH;
        int scaledTop = (int)(rectF.top * scale * 0.01);
        int scaledRight = (int)(rectF.right * (float)sizeW * 0.01);
        int scaledBottom = (int)(rectF.bottom * (float)sizeH * 0.01);
        float scaleFactor = this.pageView.getScale();
        int cropW = (int)((float)(scaledRight - scaledLeft) * scaleFactor);
        int cropH = (int)((float)(scaledBottom - scaledTop) * scaleFactor);
        KReaderLog.info("[share image] trimSize : (" + (scaledRight - scaledLeft) + AppStrings.SIZE_SEPARATOR + (scaledBottom - scaledTop) + AppStrings.SIZE_SUFFIX);
        KReaderLog.info("[share image] zoomedSize : (" + cropW + AppStrings.SIZE_SEPARATOR + cropH + AppStrings.SIZE_SUFFIX);
        Bitmap bitmapOut = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888);
        android.graphics.Rect srcRect = new android.graphics.Rect(scaledLeft, scaledTop, scaledRight, scaledBottom);
        android.graphics.Rect dstRect = new android.graphics.Rect(0, 0, cropW, cropH);
        (new Canvas(bitmapOut)).drawBitmap(bitmap, srcRect, dstRect, null);
        return bitmapOut;
    }

    public void setNavigationEnabled(boolean enabled) {
        findViewById(2131297432).setEnabled(enabled);
        findViewById(2131297718).setEnabled(enabled);
        findViewById(2131297824).setEnabled(enabled);
    }

    public void setMenuEnabled(boolean enabled) {
        if (this.menu == null) {
            return;
        }
        this.menu.updateMediaPlayerVisibility(enabled);
    }

    /**
     * menu must already be set; the navigation buttons are refreshed to reflect the new URL.
     */
    public void setPendingUrl(String url) {
        this.pendingUrl = url;
        this.menu.updateNavigationButtons();
    }
}
