package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
import app.books.api.EpubInfo;

import app.sync.BookEntry;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import app.sync.ProductInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * Reader screen that opens the book at a position chosen after reading-position sync and places
 * the two tap panels clear of the navigation bar and notch.
 */
public class PreviousFlipperActivity extends KreaderBaseActivity implements
        ReadingNotesSyncTask.SyncCallbacks, BookInfoUpdateTask.UpdateCallback, View.OnTouchListener {

    public static final String BOOK_VERSION_UP_FLAG_KEY = "BOOK_VERSION_UP_FLAG_KEY";

    private static double lastScale;
    private static int flipCount;
    private String bookTitle;
    private BookshelfStore2 bookRepository;
    private View headerView;
    private View bottomPanel;
    private LinearLayout leftPageLayout;
    private TextView leftPageLabel;
    private LinearLayout footerBar;
    private TextView rightPageLabel;
    private int pageHeight;
    private float pageWidthRatio;
    private PagePreviewDialogFragment pageSettings;
    private EpubInfo bookInfo;
    private PreviousHeaderMenu headerMenu;
    private PreviousMenu menu;
    private String bookId;
    private BookInfoSource book;
    private String customUriPosition;
    private boolean hasStartFlag;
    private boolean bookmarkAdded;
    private int currentPage3 = 1;
    private boolean autoFlip = false;
    private boolean loaded = false;
    private boolean debugMode = false;

    /**
     * Does nothing if the viewer settings are null. Sets panel gravity first, then margins, so
     * each margin lands on the panel at the screen edge.
     */
    private void updateLayout() {
        EpubViewerSettings settings = ((ApplicationStatus) getApplicationContext()).getViewerSettings();
        if (settings != null) {
            FrameLayout.LayoutParams leftPageLayoutParams;
            FrameLayout.LayoutParams footerBarLayoutParams;
            if (!settings.isReverseTapRange()) {
                leftPageLayoutParams = (FrameLayout.LayoutParams) leftPageLayout.getLayoutParams();
                leftPageLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                leftPageLayout.setLayoutParams(leftPageLayoutParams);

                footerBarLayoutParams = (FrameLayout.LayoutParams) footerBar.getLayoutParams();
                footerBarLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                footerBar.setLayoutParams(footerBarLayoutParams);
            } else {
                leftPageLayoutParams = (FrameLayout.LayoutParams) leftPageLayout.getLayoutParams();
                leftPageLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                leftPageLayout.setLayoutParams(leftPageLayoutParams);

                footerBarLayoutParams = (FrameLayout.LayoutParams) footerBar.getLayoutParams();
                footerBarLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                footerBar.setLayoutParams(footerBarLayoutParams);
            }
            Display display = getWindowManager().getDefaultDisplay();
            Point coordinateRealPixels = new Point(0, 0);
            Point coordinateWithoutNavbar = new Point(0, 0);
            display.getRealSize(coordinateRealPixels);
            display.getSize(coordinateWithoutNavbar);
            // width taken by the navigation bar
            int marginRight = coordinateRealPixels.x - coordinateWithoutNavbar.x;

            boolean isReverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());
            int marginLeft;
            // In multi-window mode neither panel gets a navigation-bar margin.
            if (isInMultiWindow()) {
                marginRight = 0;
                marginLeft = 0;
            } else {
                // navigation bar on the left in reverse landscape, on the right otherwise
                if (getViewerSettings().isNavigationbar() && isReverseLandscape) {
                    marginLeft = marginRight;
                } else {
                    marginLeft = 0;
                }
                if (!getViewerSettings().isNavigationbar() || isReverseLandscape) {
                    marginRight = 0;
                }
            }
            leftPageLayoutParams = (FrameLayout.LayoutParams) leftPageLayout.getLayoutParams();
            footerBarLayoutParams = (FrameLayout.LayoutParams) footerBar.getLayoutParams();

            // Only the panel on the navigation-bar side gets a margin. The other keeps zero side
            // margins, and every branch keeps the existing bottom margin.
            if (!isReverseLandscape) {
                if (!settings.isReverseTapRange()) {
                    leftPageLayoutParams.setMargins(0, 0, 0, leftPageLayoutParams.bottomMargin);
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        // With a notch, only about half the bar width is kept, e.g. a 126 px
                        // difference gives 126 / 2 - 3 = 60.
                        marginRight = marginRight / 2 - 3;
                    }
                    footerBarLayoutParams.setMargins(0, 0, marginRight, footerBarLayoutParams.bottomMargin);
                } else {
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        marginRight = marginRight / 2 - 3;
                    }
                    leftPageLayoutParams.setMargins(marginLeft, 0, marginRight, leftPageLayoutParams.bottomMargin);
                    footerBarLayoutParams.setMargins(0, 0, 0, footerBarLayoutParams.bottomMargin);
                }
            } else {
                if (!settings.isReverseTapRange()) {
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        marginLeft = marginLeft / 2 - 3;
                    }
                    leftPageLayoutParams.setMargins(marginLeft, 0, 0, leftPageLayoutParams.bottomMargin);
                    footerBarLayoutParams.setMargins(0, 0, 0, footerBarLayoutParams.bottomMargin);
                } else {
                    leftPageLayoutParams.setMargins(0, 0, 0, leftPageLayoutParams.bottomMargin);
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        marginLeft = marginLeft / 2 - 3;
                    }
                    footerBarLayoutParams.setMargins(marginLeft, 0, 0, footerBarLayoutParams.bottomMargin);
                }
            }
            leftPageLayout.setLayoutParams(leftPageLayoutParams);
            footerBar.setLayoutParams(footerBarLayoutParams);

            // Sizes are read again before stretching the full-height panels.
            display.getRealSize(coordinateRealPixels);
            display.getSize(coordinateWithoutNavbar);
            // Panels span the full physical height, including any navigation bar, but not in
            // multi-window mode, where they keep their layout height.
            if (isInMultiWindow() == false) {
                headerView.getLayoutParams().height = coordinateRealPixels.y;
                bottomPanel.getLayoutParams().height = coordinateRealPixels.y;
            }

            // The labels swap between "rtl" and "ltr". Any other direction, including the empty
            // value returned when bookInfo is null, leaves the labels as they were.
            String direction = getReadingDirection();
            if (direction.equals("rtl")) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("taptap rev toleft");
                }
                leftPageLabel.setText(getString(2131756554));
                rightPageLabel.setText(getString(2131756555));
            } else if (direction.equals("ltr")) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("taptap rev toright");
                }
                leftPageLabel.setText(getString(2131756555));
                rightPageLabel.setText(getString(2131756554));
            }
        }
    }

    /**
     * The flag is set only after loadPosition returns.
     */
    private void openFile(String position) {
        loadPosition(position);
        loaded = true;
    }

    /**
     * Uses the physical display size when full screen and the window size in multi-window.
     * pageWidthRatio is 0.4% of the width, e.g. 1080 px gives 4.32.
     */
    private void updatePageSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point coordinateRealPixels = new Point(0, 0);
        if (isInMultiWindow() == false) {
            display.getRealSize(coordinateRealPixels);
            int width = coordinateRealPixels.x;
            pageHeight = coordinateRealPixels.y;
            pageWidthRatio = width * 0.4F / 100.0F;
        } else {
            display.getSize(coordinateRealPixels);
            int width = coordinateRealPixels.x;
            pageHeight = coordinateRealPixels.y;
            pageWidthRatio = width * 0.4F / 100.0F;
        }
    }

    @Override
    public void onReadingPositionSyncFailed() {
        // If sync fails, the book still opens at the locally stored position.
        Toast.makeText(this, 2131756006, Toast.LENGTH_SHORT).show();
        openFile(book.getReadingPosition());
    }

    @Override
    public void onSyncStarted() {}

    @Override
    public void onSyncCancelled() {}

    @Override
    public void onProductInfoLoaded(String productCode, BookEntry productInfo) {
        super.onProductInfoLoaded(productCode, productInfo);
        ProductInfo.ProductType normalBook = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        if (!productCode.equals(bookId)) {
            return;
        }
        if (normalBook != productInfo.getProductType()) {
            return;
        }
        if (pageSettings == null) {
            setupPagePreview();
            return;
        }
        if (pageSettings.isDialogShowing()) {
            return;
        }
        setupPagePreview();
    }

    public int getCurrentPage() {
        return currentPage3;
    }

    @Override
    public void onBookmarksSynced() {}

    public String getReadingDirection() {
        EpubInfo bookInfo = this.bookInfo;
        if (bookInfo != null) {
            return bookInfo.getPageDirection();
        }
        return "";
    }

    /**
     * Call only once bookInfo is set; this has no null check.
     */
    public int getTotalPage() {
        return bookInfo.getTotalPage();
    }

    /**
     * Pages are 1-based and valid from 1 to the total page count inclusive. currentPage3 is
     * updated before rendering so the render, header and seek bar all use the new page.
     * Out-of-range input only shows a dialog and leaves the page unchanged.
     */
    public void jumpToPage(int page) {
        if (page >= 1 && getTotalPage() >= page) {
            this.currentPage3 = page;
            renderPage();
            headerMenu.updatePageInfo();
            menu.setSeekBarProgress(this.currentPage3);
            return;
        }
        new AlertDialog.Builder(this).setMessage(2131756194).setPositiveButton(2131756185, null).show();
    }

    public void hideMenus() {
        menu.hide();
        headerMenu.setVisibility(View.GONE);
    }

    /**
     * Without the start flag, access depends on the book's plan type. With it, access depends only
     * on bookmarkAdded.
     */
    protected boolean isHispeedAccessAllowed() {
        if (hasStartFlag == false) {
            if (EpubDownloadHelper.getPlanType(getApplicationContext(), book) == BookFormat.HISPEED) {
                return true;
            }
            return false;
        }
        return bookmarkAdded;
    }

    @Override
    public void onNotesSynced() {}

    /**
     * Also stores the looked-up entry in book, which the sync callbacks later read. Returns false
     * when logged out, when the book is not in the repository, or when it is not available.
     */
    public boolean prepareBook() {
        if (!LoginState.isLoggedIn(this)) {
            return false;
        }

        book = bookRepository.getBook(bookId);
        if (book == null) {
            return false;
        }

        return book.isAvailable(this);
    }

    @Override
    public void onSyncError() {
        Toast.makeText(this, 2131756004, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUploadStarted() {}

    @Override
    public void onSyncUnavailable() {
        // shown only once per process
        if (ReadingNotesSyncTask.ready) {
            return;
        }
        Toast.makeText(this, 2131756344, Toast.LENGTH_SHORT).show();
        ReadingNotesSyncTask.ready = true;
    }

    /**
     * Order of precedence: a custom URI position, then the local position when the server has none
     * or when both match, otherwise the server position.
     */
    @Override
    public void onReadingPositionSynced() {
        String serverPosition = bookRepository.getServerReadingPosition(bookId);
        String localPosition = book.getReadingPosition();
        // A non-empty custom URI position overrides both the local and the server positions.
        if (EpubTextUtils.isEmpty(customUriPosition)) {
            if (serverPosition == null) {
                if (KReaderLog.enabled) {
                    Toast.makeText(this,
                            "\u2606\u30b5\u30fc\u30d0\u306e\u3057\u304a\u308a\u60c5\u5831\u306a\u3057", Toast.LENGTH_SHORT)
                            .show();
                }
                openFile(localPosition);
                return;
            }
            // An empty local position always gives way to the server position.
            if (!EpubTextUtils.isEmpty(book.getReadingPosition())) {
                // Positions are compared after normalizing, so positions that differ only in what
                // normalize changes count as equal.
                if (ChapterNavigator.normalize(localPosition).equals(ChapterNavigator.normalize(serverPosition))) {
                    openFile(localPosition);
                    return;
                }
            }
            // server position differs from the local one
            Toast.makeText(this, 2131756005, Toast.LENGTH_SHORT).show();
            openFile(serverPosition);
            return;
        }
        if (KReaderLog.enabled) {
            Toast.makeText(this, "\u2606\u30ab\u30b9\u30bf\u30e0URI\u306e\u3057\u304a\u308a\u60c5\u5831\u5f15\u7528", Toast.LENGTH_SHORT)
                    .show();
        }
        openFile(customUriPosition);
    }

    @Override
    protected BookshelfStore2 getBookRepository() {
        return null;
    }

    @Override
    public void onUploadFinished() {}

    @Override
    public void onDownloadFinished() {}
}
