package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;
import app.reader.view.ResultConsumer;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import android.app.Dialog;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.view.ViewTreeObserver;
import com.talbeza.bookreader.BookPageView;
import epub.EpubPublication;
import epub.PageDirection;
import epub.Rendition2;
import epub.ResourceItem;
import epub.ResourceRef;
import java.util.ArrayList;
import java.util.Map;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.books.api.ReadingRecord;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    private boolean analysisFinished = false;
    BookshelfStore2 bookRepository;
    BookPageView pageView;
    protected EpubPublication container;
    protected Rendition2 bookPackage;

    BookInfoSource book;
    ReadingRecord bookData;
    private String bookId;
    private String bookName;
    private int lastLayoutWidth = Integer.MIN_VALUE;
    private View contentView2;
    boolean isReady = false;
    private View bottomBar2;
    private EpubViewerMenu menu;
    private EpubViewerHeaderMenu headerMenu;
    private Map highlightMap;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            onGlobalLayoutChanged();
        }
    };

    private boolean hasBookmark = false;
    private int pageIndex = 0;
    private int savedPage = 0;
    private boolean paused = false;
    private boolean finishing = false;
    private Dialog dialog;
    protected double lastProgress = -1.0D;
    boolean flag = false;
    Time currentTime2;
    String bookId4;
    private boolean isVisible = true;
    private int lastPage;
    int currentPage;
    protected boolean isRestored = false;
    private boolean isDirty = false;
    private boolean closing = false;
    boolean backFromFinishReading = false;

    @Override
    public void finish() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("finish");
        }
        // Dismiss the dialog before the activity goes away so it is not left on a finishing
        // window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        AppPreferences.clearUncaughtExceptionUuid(this);
        AppPreferences.clearUncaughtExceptionStorage(this);
        // onSubscriptionStatusUpdated sets closing before calling finish(), so that path skips
        // saving the position and dispatching the book open.
        if(!closing){
            if(pageView != null) {
                updateReadingPosition(pageView, book);
                bookRepository.deleteByKey(bookId4);
                if (isStickySyncEnabled()) {
                    ((ApplicationStatus) getApplication()).setPendingToken(bookId4);
                }
                if (isSyncReadingInfo()) {
                    ((ApplicationStatus) getApplication()).setPendingName(bookId4);
                }
                // Across these branches dispatchBookOpen() always runs. launchIntent and the
                // pending callback are skipped only when the book is completed and the network is
                // available.
                if (!isReadingNotesEnabled() && !book.isCompleted()) {
                    launchIntent(null);
                    ((ApplicationStatus) getApplication()).setPendingCallback(bookData);
                    dispatchBookOpen();
                } else {
                    currentTime2 = new Time();
                    currentTime2.setToNow();
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        launchIntent(null);
                        ((ApplicationStatus) getApplication()).setPendingCallback(bookData);
                        dispatchBookOpen();
                    } else {
                        if (!book.isCompleted() || closing) {
                            launchIntent(null);
                            ((ApplicationStatus) getApplication()).setPendingCallback(bookData);
                            dispatchBookOpen();
                        } else {
                            dispatchBookOpen();
                        }
                    }
                }
            }
        }
        super.finish();
    }

    @Override
    public void onLastReadingPointSuccess() {
        if (KReaderLog.enabled) {
            // Success toasts appear only with debug logging on; the error and maintenance toasts
            // always show.
            showToast(null, "☆しおり送信に成功しました", false);
        }
    }

    @Override
    public void onLastReadingPointError() {
        showToast(2131756006, null, true);
    }

    @Override
    public void onSuccess() {
        if (KReaderLog.enabled) {
            showToast(null, "☆マーク情報受信に成功しました", false);
        }
    }

    @Override
    public void onBookmarkSuccess() {
        if (KReaderLog.enabled) {
            showToast(null, "☆付箋送信に成功しました", false);
        }
    }

    @Override
    public void onBookmarkServerMaintenance() {
        showToast(2131756007, null, true);
    }

    public void openUrl() {
        // With an empty bookId, the current page URI is resolved through a callback and
        // bookmarked. A null or empty URI leaves bookmarks unchanged.
        if (EpubTextUtils.isNullOrEmpty(bookId)) {
            pageView.getCurrentPageUri(new ResultConsumer() {
                public void handleUri(Uri uri) {
                    if (uri != null) {
                        String uriString = uri.toString();
                        if (EpubTextUtils.isNullOrEmpty(uriString)) {
                            return;
                        }

                        toggleBookmark(uriString);
                    }

                }

                @Override
                public void accept(Object value) {
                    handleUri((Uri) value);
                }
            });
        } else {
            toggleBookmark(bookId);
        }

    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    public boolean isStickySyncEnabled() {
        // Sticky sync needs the setting on and a book that is neither new nor locked.
        return !getViewerSettings().isSyncSticky() ? false : (book.isNew() ? false : !book.isLocked());
    }

    public BookshelfStore2 getBookDao() {
        return bookRepository;
    }

    public void hideMenus() {
        menu.hideMovePageButtons();
        headerMenu.setVisibility(View.GONE);
    }

    protected boolean isPagingSupported() {
        return false;
    }

    protected void initReadingPoint() {
        // While a page operation is pending, the value comes from book.getFontSize(), and neither
        // sync nor page recording starts.
        if (!pageView.isOperationPending()) {
            // When not paused the page comes from getExtremePageNumber(false); after a pause the
            // stored pageIndex is used.
            if (!paused) {
                lastPage = getExtremePageNumber(false);
                KReaderLog.info("[reading notes] startPageNo as getCurrentPageNo : " + lastPage);
            } else {
                lastPage = pageIndex;
                KReaderLog.info("[reading notes] startPageNo as lastOpenedPage : " + lastPage);
            }
            // Page 1 counts as 0, so a book opened at its first page starts at 0% progress.
            if (lastPage == 1) {
                lastPage = 0;
            }
            int pageCount = pageView.getTotalPageCount();
            // Progress is a percentage, e.g. page 25 of 200 gives 12.5. The double cast happens
            // before dividing, so a page count of 0 yields Infinity or NaN instead of throwing.
            lastProgress = (double) (lastPage * 100) / pageCount;
            KReaderLog.info("[reading notes] startReadingPoint as startPageNo : " + lastProgress);
            startReadingNotesSync();
            recordReadPages();
        } else {
            lastProgress = book.getFontSize();
            KReaderLog.info("[reading notes] startReadingPoint as getReadingProgress : " + lastProgress);
        }
    }

    public boolean isScrollable() {
        // isPagingSupported() is false in this class, so only an override can reach the SCROLL
        // check; otherwise the result follows isPageFlipDisabled().
        if (isPagingSupported() && getViewerSettings()
                .selectPageAnimationType(this.isPagingSupported(), this.book.isHidden()) == EpubViewerSettings.PageAnimationType.SCROLL) {
            return true;
        }
        return this.isPageFlipDisabled();
    }

    @Override
    public void onSubscriptionStatusUpdated() {
        super.onSubscriptionStatusUpdated();
        // The bookshelf list is marked for refresh in every branch; only a completed book also
        // closes the viewer.
        BookInfoSource currentBook = getViewerState();
        if (currentBook == null) {
            MyBookListActivity.markRefreshNeeded();
        } else {
            if (!currentBook.isCompleted()) {
                MyBookListActivity.markRefreshNeeded();
            } else {
                // Must be set before finish() so finish() takes the short path.
                closing = true;
                MyBookListActivity.markRefreshNeeded();
                finish();
            }
        }

    }

    protected ArrayList getNavigationItems() {
        ArrayList navigationItems = new ArrayList();
        ResourceItem[] items = this.getSpineItems();
        // Spine items are preferred. Without them, rendition resources are listed, each with index
        // 0.
        if (items != null) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("support Navigation Document");
            }

            for (int i = 0; i < items.length; ++i) {
                ResourceItem item = items[i];
                KReaderLog.debug("navigationItem : " + item.getHref() + AppStrings.SEPARATOR + item.getUri());

                // Null href or URI become empty strings, so NavPoint never receives null.
                navigationItems.add(new PageJumpActivity.NavPoint(item.getHref() == null ? "" : item.getHref(), item.getUri() == null ? "" : item
                        .getUri().toString(), item.getIndex()));
            }
        } else {
            if (KReaderLog.enabled) {
                KReaderLog.debug("unsupported Navigation Document");
            }

            Rendition2 rendition = bookPackage;
            if (rendition == null) {
                // With no rendition or no resources, the list comes back empty rather than null.
                return navigationItems;
            }

            ResourceRef[] references = rendition.getResources();
            if (references == null) {
                return navigationItems;
            }

            int i = 0;

            for (int N = references.length; i < N; ++i) {
                ResourceRef reference = references[i];
                KReaderLog.debug("navPoint : " + reference.getHref2() + AppStrings.SEPARATOR + reference.getUri());

                navigationItems.add(new PageJumpActivity.NavPoint(reference.getHref2() == null ? "" : reference.getHref2(),
                        reference.getUri() == null ? "" : reference.getUri().toString(), 0));
            }
        }

        return navigationItems;
    }

    // The rendition's direction wins when it declares one; otherwise the container's is used.
    protected boolean isLeftToRight() {
        if (bookPackage != null && bookPackage.getPageDirection() != null) {
            return bookPackage.getPageDirection() == PageDirection.LEFT_TO_RIGHT;
        }
        return container.getPageDirection() == PageDirection.LEFT_TO_RIGHT;
    }

    /**
     * Uses the same precedence as isLeftToRight. Both return false when the chosen source's
     * direction is neither value.
     */
    protected boolean isRightToLeft() {
        if (bookPackage != null && bookPackage.getPageDirection() != null) {
            return bookPackage.getPageDirection() == PageDirection.RIGHT_TO_LEFT;
        }
        return container.getPageDirection() == PageDirection.RIGHT_TO_LEFT;
    }

}
