/*
 * Keeps the user's book lists in step with server status and download events. It patches or
 * rebuilds the inherited arrays allBooks, visibleBooks and filteredBooks. Status responses and
 * download callbacks update single entries by uuid. Reloads go through loader id 0 on the UI
 * thread, and onCreateLoader shows a progress dialog that onLoaderReset dismisses.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import java.util.HashMap;

import app.sync.BookDownloadTask2;
import app.sync.BookEntry;
import app.sync.ServerTimeLoader;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import model.BookEntry2;
import request.BookStatusRequest;
import request.ResponseChecker;
import app.auth.token.TokenStore;
import util001.framework.init.AppStrings;

public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {
    /**
     * While true, refreshData returns early and starts no loader work.
     */
    private boolean processingAutoSync = false;

    /**
     * Static, so it is shared by every instance; checkPendingAutoSync reads it once and clears it.
     */
    private static boolean autoOpenEnabled;
    private static boolean initialized2 = false;
    public Handler handler2 = new Handler();
    /**
     * While true, refreshBooks starts no RestoreStateTask.
     */
    boolean downloadRunning = false;
    MyBookListActivity hostActivity;

    public void syncBookStatus(BookEntry2 entry) {
        BookStatusRequest.send(this, entry.getUuid(), true, handler2, new ResponseChecker.Callback() {
            @Override
            public void onError(HashMap map) {
                ResponseChecker checker = new ResponseChecker();
                if (checker.isErrorCode(map, ResponseChecker.ErrorCode.NO_ENTRY)) {
                    setEntryAvailable(false);
                    return;
                }
                if (checker.hasErrorCode(map, ResponseChecker.ErrorCode.LOGIN_FAILED)) {
                    AppInitializer.handleLoginFailure(hostActivity);
                    return;
                }
                refreshData();
            }

            @Override
            public void onSuccess(HashMap map) {
                // The lists are rebuilt from the repository first, so the refresh and item update
                // that follow read the current arrays.
                reloadBookLists();
                refreshData();
                refreshBookItem(entry.getUuid(), false, true);
            }
        });
    }

    public void refreshBooks() {
        // In a non-initial login state, the swipe spinner and dialog are cleared so the screen is
        // not left waiting, and no restore runs.
        if(LoginState.isNotInitial(this)) {
            swipeRefresh.setRefreshing(false);
            dismissDialog();

            return;
        }

        if(downloadRunning) return;

        new RestoreStateTask().executeOnThreadPool(new Void[0]);
    }

    public void refreshData() {
        if(processingAutoSync) {
            KReaderLog.warn("### refreshData skip - isProcessingAutoSync");
            return;
        }

        // Posting to the UI thread keeps the loader call on the main thread whichever thread the
        // caller, such as a response callback, runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().d(0, null, hostActivity).h();
            }
        });
    }

    public void cancelRequests() {
        adapter.cancelRequests();
    }

    /**
     * Linear scan that returns the first entry with an equal uuid, or null when allBooks is unset
     * or nothing matches.
     */
    protected BookEntry2 findEntry(String uuid) {
        if(allBooks == null) return null;

        for(int i = 0; i < allBooks.length; ++i) {
            if (allBooks[i].getUuid().equals(uuid)) {
                return allBooks[i];
            }
        }

        return null;
    }

    // Merges the entry into each book list; lists are compared by reference.
    public void replaceBookEntry(BookEntry2 entry) {
        if(entry == null) return;
        if(allBooks == null) return;

        for(int i=0; i<allBooks.length; ++i) {
            if (allBooks[i].getUuid().equals(entry.getUuid())) {
                allBooks[i] = copyBookInfo(entry, allBooks[i]);
            }
        }

        // Arrays compare by reference here. If visibleBooks is the very array allBooks, the first
        // loop already updated it, so filteredBooks is patched instead.
        if (!allBooks.equals(visibleBooks)) {
            if (visibleBooks == null) return;
            for(int i=0; i<visibleBooks.length; ++i) {
                if (visibleBooks[i] == null) {
                    continue;
                }
                if (visibleBooks[i].getUuid().equals(entry.getUuid())) {
                    visibleBooks[i] = copyBookInfo(entry, visibleBooks[i]);
                }
            }
        } else {
            if (filteredBooks == null) return;
            for(int i=0; i<filteredBooks.length; ++i) {
                if (filteredBooks[i] == null) {
                    continue;
                }
                if (filteredBooks[i].getUuid().equals(entry.getUuid())) {
                    filteredBooks[i] = copyBookInfo(entry, filteredBooks[i]);
                }
            }
        }

        // When the entry has a last page above 1 and visibleBooks is allBooks, matching visible
        // entries are copied again.
        if (entry.getLastPage() > 1 && allBooks.equals(visibleBooks)) {
            if (visibleBooks == null) return;
            for(int i=0; i<visibleBooks.length; ++i) {
                if (visibleBooks[i] == null) {
                    continue;
                }
                if (visibleBooks[i].getUuid().equals(entry.getUuid())) {
                    visibleBooks[i] = copyBookInfo(entry, visibleBooks[i]);
                }
            }
        }

        // filteredBooks gets a further pass only when the last page is above 1 and filteredBooks
        // is the same array as allBooks.
        if (entry.getLastPage() <= 1) return;
        if (!allBooks.equals(filteredBooks)) return;
        if (filteredBooks == null) return;
        for(int i=0; i<filteredBooks.length; ++i) {
            if (filteredBooks[i] == null) {
                continue;
            }
            if (filteredBooks[i].getUuid().equals(entry.getUuid())) {
                filteredBooks[i] = copyBookInfo(entry, filteredBooks[i]);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle arg1) {
        // The dialog is shown for every id, including ids that return null; onLoaderReset
        // dismisses it.
        showProgressDialog();

        switch(id) {
            case 0:
            case 99:
                // Ids 0 and 99 both produce a ServerTimeLoader, so refreshData's id 0 lands here.
                KReaderLog.warn(AppStrings.LOADER_LOG_PREFIX + id);
                ServerTimeLoader s1 = new ServerTimeLoader(this);
                return s1;
        }
        return null;
    }

    protected void checkPendingAutoSync() {
        // When the flag is set, handling the intent waits for the download task to finish.
        // Clearing the flag means only the first call waits.
        if (autoOpenEnabled) {
            new BookDownloadTask2(new BookDownloadTask2.FinishListener() {
                @Override
                public void onFinish() {
                    handleDownloadedBooks(getIntent());
                }
            }, this);
            autoOpenEnabled = false;
        } else {
            handleDownloadedBooks(getIntent());
        }
    }

    @Override
    public void onDownloadCancelComplete(String bookUuid, BookEntry book) {
        updateBookByUuid(bookUuid);
    }

    @Override
    public void onDownloadComplete(String bookUuid, BookEntry book) {
        // The base class handles completion before the list row for this uuid is updated.
        super.onDownloadComplete(bookUuid, book);
        updateBookInList(bookUuid, true);
    }

    protected void reloadBookLists() {
        // filteredBooks comes from every stored entry (filter flag false). visibleBooks comes from
        // loadVisible under the current login status (filter flag true). The sort is applied to
        // the result.
        filteredBooks = bookRepository.getAll();
        filteredBooks = filterBooks(filteredBooks, false);
        visibleBooks = bookRepository.loadVisible(null, AppPreferences.getLoginStatus(this));
        visibleBooks = filterBooks(visibleBooks, true);

        applySortOrder(getDefaultSortOrder());
    }

    @Override
    public void onDownloadAddList(String bookUuid) {
        updateBookByUuid(bookUuid);
    }

    @Override
    public void onDownloadFailed(String bookUuid, BookEntry book) {
        super.onDownloadFailed(bookUuid, book);
        updateBookByUuid(bookUuid);
    }

    @Override
    public void onEntryAdded(BookEntry2 entry) {
        // An entry already held in allBooks with the same uuid is saved and passed on in place of
        // the incoming object.
        BookEntry2 fillEntry = findEntry(entry.getUuid());
        if(fillEntry != null) {
            bookRepository.save(fillEntry);
            updateBookInList(entry.getUuid(), true);
            super.onEntryAdded(fillEntry);
            return;
        }

        bookRepository.save(entry);
        updateBookInList(entry.getUuid(), true);
        super.onEntryAdded(entry);
    }

    @Override
    protected void updateLayout() {
        boolean cacheEnabled;
        TokenStore store2 = new TokenStore(this);
        // cacheEnabled is true only when all hold: unpurchased display on, series order, no filter
        // text, no items, and a stored token. Any one failing, for example a non-empty list, gives
        // false.
        if (!AppPreferences.isUnpurchaseBookDisplayStatus(this) || SortOrder.ORDER_BY_SERIES != getBookListType() || hasFilterText() || hasItems() || !store2.hasToken()) {
            cacheEnabled = false;
        } else {
            cacheEnabled = true;
        }
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        dismissDialog();
    }
}
