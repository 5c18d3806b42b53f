package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;

import app.sync.ReadingNotesSyncTask;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.io.Serializable;
import java.util.LinkedList;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * Keeps a three-page window in the flipper, with view ids equal to page numbers: firstPage,
 * currentPage2 and nextPage. currentPage3 is the seek bar position shown to the user.
 */
public class PreviousFlipperActivity
        extends KreaderBaseActivity
        implements ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener, BookInfoUpdateTask.UpdateCallback
{
    public static final String TAG;
    private static Time startTime;
    static Time endTime;
    private static int flipCount;
    private BookInfoSource book;
    private String bookId;
    private PreviousMenu menu;
    private PreviousHeaderMenu headerMenu;
    private int firstPage;
    private int currentPage2;
    private int nextPage;
    private ViewFlipper flipper;
    private int lastOrientation = Integer.MAX_VALUE;
    private PagePreviewDialogFragment pageSettings;
    private BookshelfStore2 bookRepository;
    private int currentPage3 = 1;
    private boolean active = true;
    private boolean hasStartFlag;
    private boolean autoFlip = false;
    private boolean debugMode = false;

    /**
     * Slides the window forward by one page. The oldest view is dropped and the pages ahead are
     * rendered, so the flipper never holds more than the window. At the last page, flipping stops
     * instead.
     */
    public void flipForward(String transitionName) {
        if (!isAtLastPage()) {
            // Remove the oldest (first) page
            recyclePageImages(firstPage);
            // Page numbers double as view ids, so this finds the view that holds firstPage.
            flipper.removeView(findViewById(firstPage));

            // Pre-load next two pages
            boolean landscape = isLandscape();
            if (landscape) {
                LinkedList images = new LinkedList(collectEntriesByPage(nextPage + 1));
                renderPageQueue(images, false, false);

                // Check if we still need to add (nextPage + 2)
                LinkedList entries1 = collectEntriesByPage(currentPage2);
                LinkedList entries2 = collectEntriesByPage(nextPage);
                int count = entries1.size() + entries2.size();

                // If the two pages still in the window hold fewer than 3 entries together, the
                // page after next is rendered too. That keeps landscape spreads filled.
                if (count < 3) {
                    images = new LinkedList(collectEntriesByPage(nextPage + 2));
                    renderPageQueue(images, false, true);
                }
            } else {
                // Portrait always renders two pages ahead, nextPage + 1 and nextPage + 2. Only the
                // second one is flagged as a second page.
                for (int i = 1; i <= 2; i++) {
                    LinkedList images = new LinkedList(collectPortraitEntries(nextPage + i));
                    boolean isPage2 = (i > 1);
                    renderPageQueue(images, false, isPage2);
                }
            }

            // Set animation
            if (transitionName.equals("rtl")) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            } else {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            }

            // The window moves only after the views are swapped. The removal above still needs the
            // old firstPage.
            firstPage = currentPage2;
            currentPage2 = nextPage;
            nextPage = nextPage + 1;

            // Child 1 is the middle of the three-view window, which is now currentPage2.
            flipper.setDisplayedChild(1);

            boolean landscapeCheck = isLandscape();
            // In landscape, a page is mapped to a seek bar position. The true here marks the
            // forward direction, and flipBackward passes false.
            int newCurrentPage2 = landscapeCheck ? toSeekBarPosition(currentPage2, true) : currentPage2;
            currentPage3 = newCurrentPage2;

            headerMenu.updatePageText();
            menu.setSeekBarProgress(currentPage3);
        } else {
            flipper.stopFlipping();
        }

        updatePageControls();
    }

    /**
     * Mirror of flipForward. It is guarded by the seek bar position, not by the page number, so a
     * landscape spread on the first position cannot step back.
     */
    public void flipBackward(String transition) {
        if (1 < currentPage3) {
            recyclePageImages(nextPage);
            flipper.removeView(findViewById(nextPage));

            boolean atLeast = isLandscape();
            if (atLeast) {
                LinkedList oldestPages = new LinkedList(collectEntriesByPage(firstPage - 1));
                renderPageQueue(oldestPages, true, false);
                LinkedList preloadList2 = collectEntriesByPage(currentPage2);
                LinkedList preloadList3 = collectEntriesByPage(nextPage);
                int totalEntry = preloadList2.size() + preloadList3.size();

                if (totalEntry < 3) {
                    oldestPages = new LinkedList(collectEntriesByPage(firstPage - 2));
                    renderPageQueue(oldestPages, true, true);
                }
            } else {
                for (int attempt = 1; attempt <= 2; attempt++) {
                    LinkedList preloadList1 = new LinkedList(collectPortraitEntries(firstPage - attempt));
                    boolean isSecondPage = (attempt > 1);
                    renderPageQueue(preloadList1, true, isSecondPage);
                }
            }

            // Set animation
            if (transition.equals("rtl")) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            } else {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            }

            nextPage = currentPage2;
            currentPage2 = firstPage;
            // After stepping back to page 1, firstPage becomes 0.
            firstPage = firstPage - 1;

            // The first page has no earlier page before it in the flipper
            if (currentPage2 == 1) {
                flipper.setDisplayedChild(0);
            } else {
                flipper.setDisplayedChild(1);
            }

            boolean atLeast2 = isLandscape();
            int newDisplayPage1;
            if (atLeast2) {
                newDisplayPage1 = toSeekBarPosition(currentPage2, false);
            } else {
                newDisplayPage1 = currentPage2;
            }

            currentPage3 = newDisplayPage1;
            headerMenu.updatePageText();
            menu.setSeekBarProgress(currentPage3);
        } else {
            flipper.stopFlipping();
        }

        updatePageControls();
    }

    public void setNavButtonsEnabled(boolean enabled) {
        findViewById(R.id.button_left_page_turn).setEnabled(enabled);
        findViewById(R.id.button_right_page_turn).setEnabled(enabled);
        findViewById(R.id.button_up_prev).setEnabled(enabled);
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
        if (isOwnedBook()) {
            if (pageSettings == null) {
                showPagePreview();
            } else if (!pageSettings.isDialogShowing()) {
                showPagePreview();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clear the page view held by the application
        ApplicationStatus singleton2 = (ApplicationStatus) getApplication();
        singleton2.setPageView(null);

        if (!isNotEnterKey(requestCode)) {
            active = true;
        }

        if (isOwnedBook()) {
            showPagePreview();
        }

        // Request code 13 is the one used by openSettings.
        if ((requestCode == 13) && (RESULT_OK == resultCode)) {
            boolean result_tapSettingFlag = data.getBooleanExtra("tapSettingOff", false);
            if (result_tapSettingFlag) {
                menu.hide();

                headerMenu.setVisibility(View.GONE);
                alignFooterToBottom();

                setNavButtonsEnabled(false);

                applyFullscreen();

                // Hint animation over the tap area after tap settings were turned off
                final View tapArea = findViewById(R.id.layout_tap_area);
                tapArea.setBackgroundResource(R.drawable.tap_area_shadow);

                // This runs after the arrow animation below ends, then clears the tap area
                // highlight.
                final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
                alphaAnimation.setDuration(1000L);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tapArea.setBackgroundResource(0);
                    }
                });

                final ImageView arrow = (ImageView) findViewById(R.id.arrow);
                float scale = getResources().getDisplayMetrics().density;
                // Moves the arrow from -20dp to -60dp on the y axis. At density 2.0 that is -40px
                // to -120px.
                TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, -20.0F * scale, -60.0F * scale);
                translateAnimation.setDuration(1000L);
                // A repeat count of 2 gives 3 runs, about 3 seconds before the fade starts.
                translateAnimation.setRepeatCount(2);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        arrow.setVisibility(View.GONE);
                        tapArea.startAnimation(alphaAnimation);
                    }
                });
                arrow.setVisibility(View.VISIBLE);
                arrow.startAnimation(translateAnimation);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void openSettings() {
        // Requests results under code 13, which onActivityResult checks to apply tap settings.
        autoFlip = true;
        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        i.putExtra("comicFlag", true);
        i.putExtra("comicViewerFlag", isComicViewer());
        i.putExtra("previousFlag", true);
        startActivityForResult(i, 13);
    }

    @Override
    public void finish() {
        // The end time is stamped before any of the close paths below run.
        endTime = new Time();
        endTime.setToNow();

        ChapterNavigator.clearSession();

        recycleNearbyPages();

        Serializable callingCls = getIntent().getSerializableExtra("restartCallingActivity");
        if (isOwnedBook()) {
            saveReadingNotes();

            // Class objects are unique per loader, so == compares the calling activity class
            // exactly.
            if (callingCls == MyBookListActivity.class) {
                BookshelfListActivity.restartFromViewer(this, true, bookId, false, true, hasStartFlag);
            } else if (callingCls == DownloadStatusActivity.class) {
                DownloadStatusActivity.notifyViewerClosed(bookId, true);
            } else if (callingCls == BookDetailViewActivity.class) {
                // debugMode is set by onSubscriptionStatusUpdated just before it calls finish.
                // That sends this path to the view pager restart.
                if (debugMode) {
                    BookshelfViewPagerActivity.restartFromViewer(this, true, bookId, false, true,
                                                         hasStartFlag);
                } else {
                    BookDetailViewActivity.notifyViewerClosed(true, book, bookRepository);
                }
            } else {
                BookshelfViewPagerActivity.notifyViewerClosed(bookId, true);
            }
        } else if ((book == null) || (!book.isCompleted())) {
            returnToCaller(callingCls);
        } else {
            boolean isOnline = NetworkUtils.isNetworkAvailable(this);
            if (!isOnline) {
                returnToCaller(callingCls);
            } else {
                // Cleared before the background thread starts.
                active = false;

                // Created here so that it is bound to the calling thread's looper, for the
                // runnable to post back on.
                Handler timezoneHandler = new Handler();
                Thread thread = new Thread(new TimezoneInitRunnable(this, timezoneHandler, callingCls));
                thread.start();
                // Returns without calling super.finish() on this path.
                return;
            }
        }

        super.finish();
    }

    @Override
    public void onLastReadingPointSuccess() {
        if (KReaderLog.enabled) {
            // Shown only when logging is enabled. Failures are always shown.
            Toast.makeText(this, "☆しおり送信に成功しました。", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onLastReadingPointError() {
        Toast.makeText(this, R.string.epub_last_reading_point_save_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean needsLastReadingPoint() {
        return getViewerSettings().isLastReadingPointEnabled();
    }

    @Override
    public void onMaintenance() {
        // book must be non-null here.
        handleMaintenance(book.getFilePath());
    }

    @Override
    public boolean needsBookmark() {
        return false;
    }

    @Override
    public boolean needsMarkMemo() {
        return false;
    }

    @Override
    public void onBookmarkSuccess() {
    }

    @Override
    public void onBookmarkServerMaintenance() {
    }

    @Override
    public void onSubscriptionStatusUpdated() {
        super.onSubscriptionStatusUpdated();
        if ((book != null) && (book.isCompleted())) {
            KReaderLog.debug("★PreviousFlipperActivity KadoSubscription book close★");
            MyBookListActivity.markRefreshNeeded();
            // Must be set before finish() so that its branch choice sees it.
            debugMode = true;
            finish();
        } else {
            MyBookListActivity.markRefreshNeeded();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // lastOrientation starts at Integer.MAX_VALUE, so it never equals a real orientation value
        // the first time.
        if (lastOrientation == newConfig.orientation) {
            return;
        }

        // Rebuild the pages for the new orientation
        updateOrientationState();

        // Old page images are recycled before the pages are rebuilt for the new orientation.
        recycleNearbyPages();

        rebuildPages();

        scheduleResize(0L);

        updateSystemUi();

        alignFooterToBottom();
    }
}
