/*
 * Runs a chain of asynchronous sync steps when an activity comes to the foreground and reports how
 * it ends through StartupListener. The three-argument constructor checks two foreground flags and
 * starts BookshelfSyncTask3. If a token is stored, its callback starts the reading-point update
 * and the badge and message-count chain. In the BW build it can also collect pending book IDs
 * through BookmarkSyncTask and SubscriptionUtil, drop those not needing download in
 * processBookList, and offer a download dialog. The store, dbHelper and database fields are shared
 * by updateLastReadingPoints and finish, which closes only a helper this class opened.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.support.LoginState;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.NonDrmBookDao;
import app.dialog.DialogUtils;
import app.dialog.LayoutModes;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionNoticeTask;
import app.subscription.SubscriptionUtil;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.PushNotificationSubscDownloadService;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.widget.SdCardDiagnosisActivity;

public class AppStartupController {
    Context context;
    private StartupListener listener;
    private BookshelfStore2 store = null;
    /**
     * Set true only when updateLastReadingPoints replaced the store with its own BookDatabase;
     * finish closes the helper only in that case.
     */
    private boolean ownsDatabase = false;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase database = null;

    /**
     * Only stores the context: no sync chain starts, and listener and store stay null.
     */
    public AppStartupController(Context context) {
        this.context = context;
    }

    /**
     * The whole startup chain starts from the constructor itself, so results reach the caller only
     * through the listener callbacks.
     */
    public AppStartupController(final Context context, BookshelfStore2 store, StartupListener listener) {
        this.context = context;
        this.store = store;
        this.listener = listener;

        if (KReaderLog.enabled) {
            KReaderLog.debug("Activity onStart :" + AppPreferences.isActivityForeground(context));
        }
        // If either foreground check fails, the constructor ends with onSkip before any network
        // task is started.
        if(!AppPreferences.isActivityForeground(context)){
            listener.onSkip();
            return;
        }

        if (!LoginPrompts.isAppInForeground(context)) {
            listener.onSkip();
            return;
        }

        BookshelfSyncTask3.start(context, false, new BookshelfSyncTask3.BookshelfSyncCallback() {
            @Override
            public void onResult(String errorCode) {
                // A usable status is passed to onError, but the code below still runs, so the same
                // listener can later get onSuccess, onFailure or onSkip as well.
                if(LoginDialogUtil.isUsableStatus(errorCode)) {
                    listener.onError(errorCode);
                }

                // Without a stored token nothing more runs after the sync result.
                if(new TokenStore(context).hasToken()) {
                    updateLastReadingPoints();

                    refreshCounts();

                    // Each of the next four checks can stop the chain before
                    // checkPendingDownloads: a non-BW build, a started page preview, reservation
                    // check turned off, or an enabled application status.
                    if (!BuildVariant.isBwBuild()) {
                        return;
                    }

                    if (PagePreviewDialogFragment.isStarted()) {
                        return;
                    }
                    if (!AppPreferences.isReservationCheck(context)) {
                        return;
                    }
                    if (((ApplicationStatus) context.getApplicationContext()).isEnabled()) {
                        return;
                    }

                    checkPendingDownloads();
                }
            }
        });

        // This runs as soon as the sync task is started, not in its callback, so the foreground
        // flag is cleared while the sync may still be running.
        AppPreferences.setActivityForeground(context, Boolean.FALSE);
    }

    /**
     * ダウンロード対象の本IDを集めて処理する
     */
    public void checkPendingDownloads() {
        // Outside the BW build an empty list goes straight to scheduleSync, and BookmarkSyncTask
        // is never registered.
        if (!BuildVariant.isBwBuild()) {
            scheduleSync(new ArrayList<String>());
            return;
        }

        BookmarkSyncTask.registerOnce(context, new BookmarkSyncTask.SyncListener() {
            @Override
            public void onSuccess() {
                scheduleSync(new ArrayList<String>());
            }

            @Override
            public void onLoaded(List ids) {
                // The raw list handed in by the task is changed in place: pending push-download
                // IDs are appended before scheduling.
                ids.addAll(PushNotificationSubscDownloadService.takePendingIds());
                scheduleSync(ids);
            }
        });
    }

    /**
     * The list is shared by the nested callbacks and grows before processBookList reads it, so it
     * must be a modifiable list.
     */
    private void scheduleSync(final List<String> list){
        SubscriptionUtil.updateEntries(context, new Handler(), new CourseStatusManager.StatusListener() {
            @Override
            public void onResultsUpdated(HashMap results) {
               processBookList(list);
            }

            @Override
            public void onStatesUpdated(HashMap states) {
                // If every course state is NO_ENTRY, no subscription notice is requested and the
                // list goes on unchanged.
                boolean allNoEntry = new CourseStatusManager().allResultsAre(states, CourseStatusManager.EntryResult.NO_ENTRY);
                if(!allNoEntry) {
                    list.addAll(PushNotificationSubscDownloadService.takePendingIds());
                    // On error the list goes on without notice URLs; on success the returned URLs
                    // are appended first.
                    SubscriptionNoticeTask.start(context, null, new SubscriptionNoticeTask.NoticeCallback() {
                        @Override
                        public void onError() {
                            processBookList(list);
                        }

                        @Override
                        public void onSuccess(List urls) {
                            list.addAll(urls);
                            processBookList(list);
                        }
                    });
                } else {
                    processBookList(list);
                }
            }
        });
    }

    /**
     * Callbacks for the startup chain; onSkip is also the normal end of the message-count path,
     * not only the early exits.
     */
    public interface StartupListener {
        void onSuccess();

        void onError(String message);

        void onFailure();

        void onSkip();
    }

    private void refreshCounts() {
        refreshBadgeCount();
    }

    /**
     * Chain: BackgroundSyncTask finishes, the current layout mode is sent as a string to
     * MessageCountSyncTask, the count is stored, then onSkip is reported.
     */
    private void refreshBadgeCount() {
        BackgroundSyncTask.start(context, new BackgroundSyncTask.SimpleCallback() {
            @Override
            public void onDone() {
                applyRemoteSetting(String.valueOf(LayoutModes.getLayoutMode(AppStartupController.this.context)));
            }
        });
    }

    private void applyRemoteSetting(String state) {
        MessageCountSyncTask.start(context, state, new MessageCountSyncTask.CountCallback() {
            @Override
            public void onCount(int value) {
                AppPreferences.setMessageCount(context, value);
                // After a count arrives, onSkip is what the listener receives on this path.
                listener.onSkip();
            }
        });
    }

    /**
     * 対象外の本を除き、残りがあればダウンロードを促すダイアログを表示する
     * @param books
     */
    final void processBookList(final List books) {
        // Uses the shared DatabaseHelper instance rather than the dbHelper field, so finish does
        // not close this database.
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();

        int size = books.size();
        // An empty list shows no dialog and refreshes nothing.
        if (size <= 0) {
            return;
        }

        BookshelfStore2 bookStore = new BookDatabase(database);
        Iterator iterator = books.iterator();
        // IDs that findBook cannot resolve stay in the list. Example: IDs A, B, C, where A is
        // available, B is not in the database and C is in safe-search mode with a valid status
        // code, leave only B.
        while(iterator.hasNext()) {
            BookInfoSource info = bookStore.findBook((String) iterator.next());
            if (info != null) {
                if(info.isAvailable(context)) {
                    iterator.remove();
                    continue;
                }

                // In safe-search mode, a book whose description passes StatusCodes.isValidCode is
                // removed as well.
                if(AppPreferences.isSafeSearchModeState(context) && StatusCodes.isValidCode(info.getDescription())){
                    iterator.remove();
                }
            }
        }

        int count = books.size();
        if (count > 0) {
            // The list screen is refreshed at once when it is the current context; otherwise it is
            // only marked for a later refresh.
            if (context instanceof MyBookListActivity) {
                 ((MyBookListActivity) context).refreshData();

            } else {
                MyBookListActivity.markRefreshNeeded();
            }

            DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons close an SdCardDiagnosisActivity host; only the positive one
                    // goes on to open the bookshelf.
                    if(context instanceof SdCardDiagnosisActivity) {
                        ((SdCardDiagnosisActivity) context).finish();
                    }
                    BookListActivity.clearSavedPosition(context);
                    // The filtered list, not the original IDs, is what the bookshelf opens for
                    // download.
                    BookshelfListActivity.openForDownloads(context, books);
                }
            };

            DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(context instanceof SdCardDiagnosisActivity) {
                        ((SdCardDiagnosisActivity) context).finish();
                    }
                }
            };

            DialogUtils.showTitled(context, R.string.title_download_books, R.string.message_download_books, positive, negative, true);
        }
    }

    private void updateLastReadingPoints() {
        // When needsLogin returns false, onFailure is reported and no update task is registered.
        if (!LoginState.needsLogin(context)) {
            listener.onFailure();
            return;
        }

        // A handed-in store is used as it is unless it is null or a NonDrmBookDao; in those cases
        // it is replaced by a BookDatabase over a helper this class creates once and reuses on
        // later calls.
        if (store != null && !(store instanceof NonDrmBookDao)) {
            ownsDatabase = false;
        } else {
            if (dbHelper == null) {
                dbHelper = new DatabaseHelper(context);
                database = dbHelper.getWritableDatabase();
            }
            store = new BookDatabase(database);
            ownsDatabase = true;
        }

        LastReadingPointUpdateTask.Callback callback = new LastReadingPointUpdateTask.Callback() {
            public void onError() {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("KreaderActivity onFailedLastReadingPointUpdateGroup");
                }
                listener.onFailure();
            }
            public void onSuccess(ApiResultCode resultStatus) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("KreaderActivity onCompleteLastReadingPointUpdateGroup");
                }
                if (listener == null) {
                    return;
                }
                listener.onSuccess();
            }
        };

        // The stored revision date of reading progress goes with the request, so the task can
        // compare server data against it.
        LastReadingPointUpdateTask.register(context, store, AppPreferences.getReadProgressRevisionDate(context), callback);
    }

    /**
     * Closes the database that this controller opened for itself (ownsDatabase); a store handed in
     * stays open.
     */
    public void finish() {
        if (ownsDatabase && dbHelper != null) {
            dbHelper.close();
            // Clearing these fields lets a later updateLastReadingPoints open a new helper,
            // because it checks dbHelper for null.
            dbHelper = null;
            database = null;
        }
    }

}
