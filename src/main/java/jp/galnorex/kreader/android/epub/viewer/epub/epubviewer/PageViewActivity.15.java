package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import db.BookshelfDatabase;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import android.content.Intent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Map;

import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    // activity class the viewer was opened from; decides where closing the viewer returns to
    public static Serializable sourceClass;

    BookshelfDatabase bookRepository;
    private String bookUrl;
    int currentPage;
    private String baseUrl;
    private String bookName;
    String bookId4;

    private LinearLayout toolbarLayout;

    private PropertyChangeListener settingsChangeListener = null;

    private boolean openedFromShelf = false;
    private boolean forceRefresh    = false;
    private boolean isLoading       = false;

    private boolean finishing = false;
    private String pendingPath = null;
    private boolean closing   = false;
    private boolean enabled   = true;

    /**
     * Runs on every global layout pass, so updateLayoutState must be cheap and safe to call
     * repeatedly.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() { updateLayoutState(); }
            };

    /**
     * An available book is shared with an empty message. Otherwise the message is a formatted
     * string holding bookId4, with the stored affiliate code appended as a query parameter.
     */
    private void shareBook(String appName, Map extras) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        String shareUrl = bookRepository.findBook(bookId4).getShareUrl(this);
        String shareMessage;

        if (bookRepository.findBook(bookId4).isAvailable()) {
            shareMessage = "";
        } else {
            shareMessage = getString(2131756211, bookId4);
            String acode = AppPreferences.getAffiliateCode(this);
            // the affiliate code is appended only when one is stored
            if (!EpubTextUtils.isNullOrEmpty(acode)) {
                shareMessage += "?acode=" + acode;
            }
        }

        ShareHelper.shareToSns(this, bookId4, shareMessage, shareUrl, 0, appName, null, extras);
    }

    // returns to the screen the viewer was opened from
    private void dispatchBookOpen() {
        // The settings listener is detached before any navigation, so later changes to the viewer
        // settings no longer call back into this closing viewer.
        getViewerSettings().removeListener(settingsChangeListener);
        Serializable src = sourceClass;
        // Class objects are compared by reference, which matches only the exact activity class
        // stored in sourceClass. Subclasses do not match.
        if (src == BookDetailViewActivity.class) {
            // When closing is set, the viewer goes to the bookshelf pager instead of back to the
            // detail screen.
            if (!closing) {
                BookDetailViewActivity.returnBookUrl = bookUrl;
                if (openedFromShelf) {
                    BookDetailViewActivity.openedFromShelf = true;
                } else if (forceRefresh) {
                    BookDetailViewActivity.forceRefresh = true;
                }
                // A set isLoading means a follow-up destination is due. A non-empty pendingPath
                // wins. Otherwise TW builds pass bookName and other builds pass baseUrl.
                if (!isLoading) {
                    // the book detail screen below is shown again as it is
                } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                    if (BuildVariant.isTwBuild()) {
                        StoreLauncher.openStoreUrl(this, bookName, finishing);
                    } else {
                        StoreLauncher.openStoreUrl(this, baseUrl, finishing);
                    }
                } else {
                    StoreLauncher.openNormalStore(this, pendingPath);
                }
            } else if (!isLoading) {
                BookshelfViewPagerActivity.startBookshelfView(this, forceRefresh, bookUrl, openedFromShelf, false);
            } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                if (BuildVariant.isTwBuild()) {
                    BookshelfViewPagerActivity.openBookInShelf(this, bookName, finishing);
                } else {
                    BookshelfViewPagerActivity.openBookInShelf(this, baseUrl, finishing);
                }
            } else {
                StoreLauncher.openNormalStore(this, pendingPath);
            }
        } else if (src == MyBookListActivity.class) {
            if (!isLoading) {
                // An empty bookUrl keeps the caller's forceRefresh. Any non-empty bookUrl always
                // requests a refresh.
                if (EpubTextUtils.isNullOrEmpty(bookUrl)) {
                    BookshelfListActivity.startMyBookList(this, forceRefresh, bookUrl, openedFromShelf, false);
                } else {
                    BookshelfListActivity.startMyBookList(this, true, bookUrl, openedFromShelf, false);
                }
            } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                if (BuildVariant.isTwBuild()) {
                    StoreLauncher.openStoreUrl(this, bookName, finishing);
                } else {
                    StoreLauncher.openStoreUrl(this, baseUrl, finishing);
                }
            } else {
                StoreLauncher.openNormalStore(this, pendingPath);
            }
        } else if (src == NonDrmBookListActivity.class) {
            // the non-DRM book list below is shown again as it is
        } else if (openedFromShelf) {
            if (!isLoading) {
                if (EpubTextUtils.isNullOrEmpty(bookUrl)) {
                    BookshelfListActivity.startMyBookList(this, forceRefresh, bookUrl, openedFromShelf, false);
                } else {
                    BookshelfListActivity.startMyBookList(this, true, bookUrl, openedFromShelf, false);
                }
            } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                if (BuildVariant.isTwBuild()) {
                    BookshelfViewPagerActivity.openBookInShelf(this, bookName, finishing);
                } else {
                    BookshelfViewPagerActivity.openBookInShelf(this, baseUrl, finishing);
                }
            } else {
                StoreLauncher.openNormalStore(this, pendingPath);
            }
        } else if (!isLoading) {
            if (!forceRefresh) {
                BookshelfViewPagerActivity.markReturnFromViewer();
            } else {
                BookshelfViewPagerActivity.requestReload(bookUrl, false);
            }
        } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
            if (BuildVariant.isTwBuild()) {
                StoreLauncher.openStoreUrl(this, bookName, finishing);
            } else {
                StoreLauncher.openStoreUrl(this, baseUrl, finishing);
            }
        } else {
            StoreLauncher.openNormalStore(this, pendingPath);
        }
        // Cleared after every branch, so a second dispatch returns normally instead of reopening
        // the store or shelf target.
        this.isLoading = false;
    }

    /**
     * Clears the window-level fullscreen flag. Hiding the status and navigation bars is then left
     * to the system UI flags and the two layout calls below, which follow the viewer settings.
     */
    private void setupFullscreen() {
        DisplayCutoutHelper.applySystemUiFlags(true, true, getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applySystemBarLayout(true, getViewerSettings().isFullscreen());
        applyLayoutMargins(true, getViewerSettings().isStatusBarHidden());
    }
}
