package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import broadcast.BookAdapter;
import app.books.api.BookConfig;
import db.BookshelfDatabase;
import app.bookshelf.ui.BookInfoSource;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import sync.SyncHelper;
import app.reader.view.ResultConsumer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.L_2;
import com.talbeza.bookreader.o_2;
import java.beans.PropertyChangeListener;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    /**
     * Static, so the value carries over from one PageViewActivity instance to the next; onDestroy
     * and onPause both set it to true.
     */
    public static boolean amountReadPagesAdded = false;

    public L_2 bookInstance = null;

    private SQLiteDatabase database;
    BookshelfDatabase bookRepository;
    private EpubViewerMenu menu;
    int currentIndex;
    BookPageView pageView;
    private o_2 readerEngine;
    private String title;
    private String filePath;
    String bookId4;
    private int pageCount;
    private String bookUri;

    private PropertyChangeListener propertyListener = null;
    BookInfoSource book;
    SelectionView selectionView = null;
    private LinearLayout toolbarLayout;
    private EpubViewerHeaderMenu headerMenu;
    private View contentView2;
    private View anchorView;
    private float density;
    private BookConfig notesManager;

    boolean hasBookmarkChanged = false;
    boolean isReady = false;

    private boolean isOpened;
    private boolean pendingFlag;
    private boolean isLoading = false;
    private boolean finishing = false;
    private boolean isInitialized = false;
    private boolean isResumed = false;
    private boolean hasPickedUri = false;
    boolean flag = false;
    private boolean isVisible = true;
    private boolean canRestoreState = true;

    boolean destroyed = false;
    private boolean isDirty = false;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateLayoutState();
                }
            };

    @Override
    protected void onDestroy() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("PageViewActivity onDestroy");
        }

        // Broadcast receivers and the settings listener are all released here, before the
        // superclass teardown, so none of them outlives this activity.
        closeReader();
        pageView.m0();

        SyncHelper.shutdown();

        if (selectionView != null) {
            selectionView.reset();
            selectionView = null;
        }

        // The settings object is held outside this activity, so the listener must be removed or it
        // keeps this instance reachable.
        if (propertyListener != null) {
            getViewerSettings().removePropertyChangeListener(propertyListener);
            propertyListener = null;
        }

        setAmountReadPages(0);
        flag = false;
        // Reset static flag
        PageViewActivity.amountReadPagesAdded = true;

        isResumed = false;

        BookAdapter.getInstance(this).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(appReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled in priority order: visible selection cursors first, then the
            // toolbar, then open menus. Only when the menu is closed does the default behaviour
            // run.
            case KeyEvent.KEYCODE_BACK:
                if (selectionView.isAnyCursorVisible()) {
                    selectionView.reset();
                    return true;
                }
                if (isToolbarShown()) {
                    pageFlipper.hide();
                    return true;
                }
                if (menu.isClosed()) {
                    return super.onKeyDown(keyCode, event);
                }
                hideMenus();
                setNavigationEnabled(false);
                applyFullscreen();
                return true;
            case KeyEvent.KEYCODE_MENU: {
                if (menu.isShowing()) {
                    hideMenus();
                    setNavigationEnabled(false);
                    applyFullscreen();
                    return true;
                }
                // The menu is neither fully shown nor closed, so only the move-page buttons are
                // brought back, without replaying the entry animations.
                if (!menu.isClosed()) {
                    menu.showMovePageButtons();
                    return true;
                }
                menu.startAnimation(
                        AnimationUtils.loadAnimation(getApplicationContext(), 2130772018));
                headerMenu.startAnimation(
                        AnimationUtils.loadAnimation(getApplicationContext(), 2130772017));
                menu.showMovePageButtons();
                headerMenu.setVisibility(View.VISIBLE);
                setNavigationEnabled(true);
                if (!book.isBookmarkDisabled()) {
                    refreshBookmarkMenu();
                }
                // Posted so the selection menu is laid out after the header and menu changes above
                // have taken effect.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (selectionView.isHandleOneVisible()) {
                            selectionView.layoutSelectionMenu(
                                    selectionView.dragOffset.posX,
                                    selectionView.dragOffset.posY);
                        }
                    }
                });
                setupFullscreen();
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: // volume key paging is enabled
                if (getViewerSettings().isVolumeKeyPagingEnabled()) {
                    // The key is still consumed when there is no page view, so a paging key never
                    // changes the volume.
                    if (pageView == null) {
                        return true;
                    }
                    runOnEveryFifthRepeat(event, new Runnable() {
                        @Override
                        public void run() {
                            pageView.z0(null);
                        }
                    });
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (getViewerSettings().isVolumeKeyPagingEnabled()) {
                    if (pageView == null) {
                        return true;
                    }
                    runOnEveryFifthRepeat(event, new Runnable() {
                        @Override
                        public void run() {
                            pageView.v0(null);
                        }
                    });
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up must be consumed as well, or the system would still act on the
        // volume key after the key-down turned a page.
        if (getViewerSettings().isVolumeKeyPagingEnabled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        KReaderLog.warn("onMultiWindowModeChanged isInMultiWindowMode : "
                + isInMultiWindowMode);

        if (isToolbarShown()) {
            pageFlipper.hide();
        }
        try {
            // The requested orientation is applied again after a multi-window change, using the
            // fixed orientation from settings or leaving it unspecified when auto rotation is on.
            // An IllegalStateException from this call is ignored.
            if (!getViewerSettings().isAutoRotationEnabled()) {
                setRequestedOrientation(getViewerSettings().getOrientation());
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls return these extras and not the
        // ones the activity was started with.
        setIntent(intent);
        Bundle bundle = getIntent().getExtras();
        handleIntentExtras(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (KReaderLog.enabled) {
            KReaderLog.debug("onPause");
        }

        // Cleared before the destroyed check, so it is reset even when the rest of onPause is
        // skipped.
        KreaderBaseActivity.sEnabled = false;
        if (destroyed) {
            KReaderLog.debug("onPause Canceled");
            return;
        }

        if (contentView2 != null) {
            if (!isInMultiWindow()) {
                pageFlipper.hide();
            }
        }

        pageView.f1(new ResultConsumer() {

            @Override
            public void accept(Object arg0) {
                handleUri((Uri) arg0);
            }

            public void handleUri(Uri uri) {
                if (uri == null) {
                    return;
                }
                String fileUri = uri.toString();
                if (EpubTextUtils.isNullOrEmpty(fileUri)) {
                    return;
                }
                // Stored on every pause, before the finishing check, so the latest position is
                // kept even if the activity never closes normally.
                AppPreferences.setUncaughtExceptionUri(PageViewActivity.this, fileUri);

                // The position is written to the bookshelf database only when the activity is
                // closing; an ordinary pause stops here.
                if (!isFinishing()) {
                    return;
                }

                // Go back to the head of the book when closing
                if (getViewerSettings().isResetOnClose() && hasBookmarkChanged) {
                    KReaderLog.debug("PageViewActivity finish GotoHead");

                    // With reset-on-close, the saved record holds zero progress and an empty
                    // position, so the book reopens at its start.
                    book.setAuthorKana("");
                    book.setReadingProgress(0);
                    fileUri = "";
                }
                // Save the reading position
                boolean result = bookRepository.insertBook(book,
                        fileUri, -1L, book.getFontSize(),
                        book.isDownloadComplete(), -1L);

                // A failed insert leaves no pending book id, so no last reading point is flagged
                // for this book.
                if (!result) {
                    return;
                } else {
                    KReaderLog.debug("PageViewActivity finish updateBookmark : " + fileUri);
                    if (needsLastReadingPoint()) {
                        KReaderLog.debug("PageViewActivity finish isSyncBookmarkPoint");
                        ApplicationStatus aps = (ApplicationStatus) getApplication();
                        aps.setPendingBookId(bookId4);
                    }
                }
            }
        });

        if (canRestoreState) {
            // The second argument matches the condition below, under which read pages are counted
            // and the static flag is set.
            sendServerRequest(null, !hasPickedUri && !flag);
        }

        if (!hasPickedUri && !flag) {
            updateReadPageCount();
            PageViewActivity.amountReadPagesAdded = true;
        }
        pendingFlag = false;

        if (isDirty) {
            BlankScreenHelper.setBlankScreen(this, true);
        }
    }
}
