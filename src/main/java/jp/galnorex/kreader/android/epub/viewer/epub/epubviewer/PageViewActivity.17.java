package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.reader.view.ResultConsumer;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.ReadingState;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.NonDrmBookDao;
import app.db.SampleBookDao;
import app.db.ShelfDataStore;

import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;

import com.talbeza.bookreader.BookPageView;
import java.util.HashMap;
import java.util.Locale;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.UriSource;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import app.epub.ContentLoader;
import app.license.BookSource;
import app.license.NamedNumber;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    private NamedNumber bookmarkRepository;
    BookPageView pageView;

    private ShelfDataStore viewerSettings;
    BookshelfStore2 bookRepository;

    SelectionView selectionView = null;
    BookInfoSource book;
    boolean isReady = false;

    private String baseUrl;
    private int pageIndex = 0;

    private EpubViewerMenu menu;
    private boolean paused = false;
    private boolean isLoading = false;
    private boolean analysisFinished;
    private boolean finishing = false;
    private String bookTitle2;
    private String bookName;
    private String bookId;
    private View contentView2;
    int selectedIndex = -1;
    private String bookId2;
    private String bookId3;
    private BookSource currentContent;
    String bookId4;
    // Relays every global layout change to relayoutPage()
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            relayoutPage();
        }
    };
    /**
     * Picks the loader by book state: a new book gets only the URI, a non-bookmarked book adds the
     * base URL and genre, and a bookmarked book also gets the current content, an index title and
     * the repository map.
     */
    protected UriSource createDocumentLoader(Uri uri) {
        UriSource.ErrorListener errorListener;
        if (book.isNew()) {
            errorListener = new UriSource.ErrorListener() {
                @Override
                public void onError(UriSource.ErrorType errorType, Exception cause) {
                    // errors are ignored
                }
            };

            return new ContentLoader(uri, errorListener, null, null, null);
        }

        errorListener = new UriSource.ErrorListener() {
            @Override
            public void onError(UriSource.ErrorType errorType, Exception cause) {
                // errors are ignored
            }
        };
        if (!book.isBookmarked()) {
            KReaderLog.error("!!!!!!!!!!!!!NotZookeeper!!!!!!!!!!!!!!!");
            return new ContentLoader(uri, errorListener, baseUrl, null, book.getGenre());
        } else {
            String title = null;
            ReadingState syncState = book.getSyncState();
            HashMap<String, Object> stringObjectHashMap = bookRepository.getBookMap(book, getApplicationContext());
            // The title is built only when the map exists and both numeric parts are non-empty;
            // otherwise it stays null and is passed on as null.
            if (stringObjectHashMap != null && !EpubTextUtils.isNullOrEmpty(bookRepository.findSkinName(bookId4)) && !EpubTextUtils.isNullOrEmpty(bookId3)) {
                // Both strings must parse as integers, or Integer.valueOf throws
                // NumberFormatException; for example "3" and "10" give index 13 before formatting.
                int teleParaIndex = Integer.valueOf(bookId3) + Integer.valueOf(bookRepository.findSkinName(bookId4));
                title = String.format(Locale.getDefault(), AppStrings.INDEX_FORMAT, teleParaIndex);
            }

            // A positive sync state passes the bookmark label and no genre; otherwise the genre is
            // passed and the label is null.
            if (syncState.isStatusPositive()) {
                KReaderLog.error("!!!!!!!!!!!!!isNeedDeobfuscationByEngine!!!!!!!!!!!!!!!");
                return new ContentLoader(uri, null, baseUrl, bookmarkRepository.getLabel(), null, currentContent, title, stringObjectHashMap);
            }
            KReaderLog.error("!!!!!!!!!!!!!NotNeedDeobfuscationByEngine!!!!!!!!!!!!!!!");
            return new ContentLoader(uri, null, baseUrl, null, book.getGenre(), currentContent, title, stringObjectHashMap);
        }
    }

    /**
     * The checks run in order, so a downloaded book gets NonDrmBookDao even when locked, and any
     * other book gets BookDatabase.
     */
    protected BookshelfStore2 createStorage(SQLiteDatabase db) {
        if (book.isDownloaded()) {
            return new NonDrmBookDao(db);
        }
        if (book.isLocked()) {
            return new SampleBookDao(db);
        }
        return new BookDatabase(db);
    }

    /**
     * Removes the sticky-button state of the page
     */
    public void removeStickyButtonState() {
        if (EpubTextUtils.isNullOrEmpty(bookId)) {
            // without a stored id the current page URI is requested from the page view
            pageView.f1(new ResultConsumer() {
                public void handleUri(Uri uri) {
                    // The callback stops on a null or empty URI, or when the viewer settings hold
                    // no pair for bookId4 and that URI; the toast and menu refresh happen only on
                    // a match.
                    if (uri == null) {
                        return;
                    }
                    String contentBaseLessUrl = uri.toString();
                    KReaderLog.warn("removeStickyButtonState : " + contentBaseLessUrl);
                    if (EpubTextUtils.isNullOrEmpty(contentBaseLessUrl)) {
                        return;
                    }
                    if (!viewerSettings.hasPair(bookId4, contentBaseLessUrl)) {
                        return;
                    }
                    showToast(2131756406, null, false);
                    refreshBookmarkMenu();
                }

                @Override
                public void accept(Object result) {
                    handleUri((Uri) result);
                }
            });
        } else {
            KReaderLog.warn("removeStickyButtonState : " + bookId);
            if (EpubTextUtils.isNullOrEmpty(bookId)) {
                return;
            }
            if (!viewerSettings.hasPair(bookId4, bookId)) {
                return;
            }
            showToast(2131756406, null, false);
            refreshBookmarkMenu();
        }

    }

    /**
     * The selection view is dismissed only when it exists and its first handle is not visible.
     */
    public void reloadPageView(){
        if (selectionView == null) {
            return;
        }
        if (selectionView.isHandleOneVisible()) {
            return;
        }
        selectionView.dismiss();
    }


    @Override
    public void onMarkMemoSuccess() {
        // The success toast is shown only while logging is enabled.
        if (KReaderLog.enabled) {
            showToast(null, "☆マークメモ送信に成功しました", false);
        }
    }

}
