/*
 * Collects bookshelf groups, splits each group's items into JSON request bodies below a configured
 * size, and hands them to a BookshelfActionTask that sends them on a thread pool. The static
 * pendingData list holds those bodies while a send runs. A push made meanwhile is refused and sets
 * syncing, and restartSync in a later callback pushes again from a fresh database read. Each task
 * callback stores a result code in syncResult, deletes or resets database entries, may switch the
 * auto-sync conflict preference through refreshBookshelfView, and passes the code to an optional
 * BookshelfUpdateTask. The conflict preference gates pushDbData and pushDbDataWithListener, while
 * pushDbDataSilently skips that gate.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.sync.ApiResultCode;
import app.sync.BookshelfActionTask;
import app.sync.BookshelfUpdateTask;
import app.auth.token.TokenStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.galnorex.kreader.android.epub.books.SelectingBookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.MakeBookshelfActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SelectingBookshelfActivity;
import jp.galnorex.kreader.android.epub.widget.MenuOpenButton;

public class BookshelfSyncManager {

    /**
     * Single instance made by getInstance; the constructor is private, so getInstance is the only
     * way to obtain it.
     */
    private static BookshelfSyncManager instance;
    /**
     * Shared database helper, built from the first context passed to getInstance and kept from
     * then on.
     */
    private static BookshelfManager database;

    private static Context appContext;

    /**
     * Set when a push arrives while pendingData is non-null; restartSync clears it and pushes once
     * more. pushDbDataInternal resets it to false just before launching a send.
     */
    private static boolean syncing = false;
    /**
     * Request bodies of the send in progress, each a Map with utc, auto_sync_set_id and json keys.
     * Null means no send is running, and each task callback sets it back to null.
     */
    private static List pendingData = null;
    /**
     * Set by setRetryPending only while the conflict preference is on; the next pushDbData or
     * pushDbDataWithListener consumes it to show the conflict toast once.
     */
    private boolean retryPending = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Created only for passive calls, which block on it until a callback counts it down. Every
     * caller in this class passes isPassive as false.
     */
    private CountDownLatch syncLatch = null;
    /**
     * Last result written by a task callback; SUCCESS until the first callback runs.
     */
    private ApiResultCode syncResult = ApiResultCode.SUCCESS;

    private BookshelfSyncManager() {
    }

    /**
     * Every call replaces the shared appContext with the given one, and later callbacks cast it to
     * activities. The database is built only once, from the first context. The Handler that
     * shows the conflict notice runs on the main thread, whichever thread makes the instance.
     */
    public static BookshelfSyncManager getInstance(Context context) {
        if(instance == null){
            instance = new BookshelfSyncManager();
        }

        appContext = context;

        if(database == null) {
            database = new BookshelfManager(context);
        }

        return instance;
    }

    /**
     * Checks run in a fixed order: no stored token gives LOGIN_FAILED, null data gives SUCCESS,
     * and the conflict preference gives E99002_CONFLICT unless is99002 is set. Each early result
     * is also passed to task when one is given. Only when pendingData is null does it build and
     * send; otherwise it returns AUTO_SYNC_BOOK_SHELF_SENDING_ERROR and marks syncing so the push
     * is retried later.
     */
    private ApiResultCode pushDbDataInternal(BookshelfGroup[] data, boolean isPassive, boolean is99002, BookshelfUpdateTask task) {
        KReaderLog.warn("pushDbDataToSendCache");
        TokenStore st = new TokenStore(appContext);
        boolean hasToken = st.hasToken();
        if (!hasToken) {
            if (task != null) {
                task.runResultTask(ApiResultCode.LOGIN_FAILED);
            }
            return ApiResultCode.LOGIN_FAILED;
        }
        if (data == null) {
            if (task != null) {
                task.runResultTask(ApiResultCode.SUCCESS);
            }
            return ApiResultCode.SUCCESS;
        }
        if (is99002 == false && true == AppPreferences.isAutoSyncConflict(appContext)) {
            if (task != null) {
                task.runResultTask(ApiResultCode.E99002_CONFLICT);
            }
            return ApiResultCode.E99002_CONFLICT;
        }
        // pendingData doubles as the busy marker: it is filled here and cleared only by a task
        // callback, so a second push before that callback lands takes the refusal branch at the
        // end.
        if (null == BookshelfSyncManager.pendingData) {
            // パッシブのときはラッチを初期化
            if (isPassive) {
                this.syncLatch = new CountDownLatch(1);
            }

            for(BookshelfGroup shelf : data) {
                if(null == BookshelfSyncManager.pendingData) {
                    BookshelfSyncManager.pendingData = new ArrayList();
                }

                // The preference is in kilobytes, so 64 becomes 65536. The comparison below uses
                // the JSON string's length, which counts characters rather than encoded bytes.
                long sizeLimitBytes = AppPreferences.getMaxBookshelfRequestSize(appContext) * 1024L;
                List<ItemRecord> records = shelf.getBookshelves();
                List partialItems = new ArrayList();
                List totalItems = new ArrayList();
                shelf.setBookshelves(totalItems);

                // Only fields marked with @Expose are serialized, so the request JSON holds just
                // those fields of the group and its items.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                if (null == records) {
                    records = new ArrayList();
                }

                // Split the items into requests whose JSON stays below the size limit
                for (ItemRecord record : records) {
                    // totalItems is the candidate request including the current record;
                    // partialItems holds the same records without the current one, the last set
                    // known to stay under the limit.
                    totalItems.add(record);
                    shelf.setBookshelves(totalItems);

                    // Worked case with a limit of 10240: records A and B serialize to 9000
                    // characters, and adding C reaches 10500. A and B are then emitted as one
                    // request, and both lists restart as [C].
                    boolean isOverSize = gson.toJson(shelf).length() >= sizeLimitBytes;

                    if (isOverSize) {
                        if (partialItems.size() > 0) {
                            shelf.setBookshelves(partialItems);
                        }

                        // When partialItems was empty, the shelf still holds totalItems with only
                        // the current record, so a record too large on its own is emitted as a
                        // request by itself.
                        String outputs = gson.toJson(shelf);

                        Map items = new HashMap();
                        items.put("utc", String.valueOf(shelf.getModifiedTime()));
                        items.put("auto_sync_set_id", String.valueOf(shelf.getId()));
                        items.put("json", outputs);

                        // Requests are appended in shelf order and, within a shelf, in record
                        // order, which collectConflictIds depends on. A shelf split into several
                        // requests repeats the same auto_sync_set_id.
                        BookshelfSyncManager.pendingData.add(items);

                        if (partialItems.size() > 0) {
                            partialItems.clear();
                            totalItems.clear();

                            totalItems.add(record);
                            partialItems.add(record);
                        } else {
                            // Both lists are emptied after a lone oversized record is emitted, so
                            // the next record starts a fresh request, and the tail block below
                            // skips this shelf unless later records remain.
                            partialItems.clear();
                            totalItems.clear();
                        }
                    } else {
                        partialItems.add(record);
                    }
                }

                // Remaining items, or an empty shelf, go into one last request
                if (totalItems.size() > 0 || records.size() == 0) {
                    // A null item list was replaced by an empty one above, so it takes this path
                    // too and is sent as an empty shelf.
                    shelf.setBookshelves(totalItems);
                    String outputs = gson.toJson(shelf);

                    Map items = new HashMap();
                    items.put("utc", String.valueOf(shelf.getModifiedTime()));
                    items.put("auto_sync_set_id", String.valueOf(shelf.getId()));
                    items.put("json", outputs);

                    BookshelfSyncManager.pendingData.add(items);
                }
            }

            database.clearAll();

            // Cleared just before launch, so only pushes refused during this send cause a repush
            // from restartSync.
            syncing = false;
            // Each callback below follows one pattern: store the result code, count down the latch
            // for passive calls, pass the code to task, then dismiss the loading display when
            // appContext is one of the two selection activities.
            new BookshelfActionTask(appContext, BookshelfSyncManager.pendingData, is99002, new BookshelfActionTask.SyncCallback() {
                @Override
                public void onParameterError(List conflictIds) {
                    // collectConflictIds must read pendingData before the next line sets it to
                    // null, and restartSync must come after that, because the repush only sends
                    // when pendingData is null; otherwise it is refused and syncing is set again.
                    BookshelfSyncManager.database.deleteEntries(collectConflictIds(pendingData, conflictIds));
                    pendingData = null;
                    restartSync(appContext);
                    ApiResultCode ret = ApiResultCode.CREATE_PARAMETER_ERROR;
                    syncResult = ret;
                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }

                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (appContext instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) BookshelfSyncManager.appContext;
                        activity.dismissLoadingDialogDelayed();
                    } else if (appContext instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) BookshelfSyncManager.appContext;
                        activity.dismissProgressDelayed();
                    }
                }

                @Override
                public void onMaintenance(List conflictIds) {
                    // Same cleanup and repush as onParameterError, reporting SERVER_MAINTENANCE.
                    BookshelfSyncManager.database.deleteEntries(collectConflictIds(pendingData, conflictIds));
                    pendingData = null;
                    restartSync(appContext);
                    ApiResultCode ret = ApiResultCode.SERVER_MAINTENANCE;
                    syncResult = ret;
                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }
                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (appContext instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) BookshelfSyncManager.appContext;
                        activity.dismissLoadingDialogDelayed();
                    } else if (appContext instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) BookshelfSyncManager.appContext;
                        activity.dismissProgressDelayed();
                    }
                }

                @Override
                public void onBookshelfConflict(List conflictIds) {
                    if (KReaderLog.enabled)
                        KReaderLog.debug("★★★本棚自動同期の不整合が発生。");
                    // No restartSync follows here: refreshBookshelfView(true) turns the conflict
                    // preference on, so later pushes through pushDbData or pushDbDataWithListener
                    // return E99002_CONFLICT until the preference is turned off, as onSyncSuccess
                    // and onIdPairMismatch do, and a refused push stays marked in syncing.
                    database.deleteEntries(BookshelfSyncManager.this.collectConflictIds(pendingData, conflictIds));
                    pendingData = null;
                    ApiResultCode ret = ApiResultCode.E00196_AUTO_SYNC_BOOKSHELF_CONFLICT;
                    syncResult = ret;

                    refreshBookshelfView(true);

                    Toast.makeText(appContext, appContext.getString(R.string.msg_conflict), Toast.LENGTH_LONG).show();

                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }
                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (appContext instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) BookshelfSyncManager.appContext;
                        activity.dismissLoadingDialogDelayed();
                    } else if (appContext instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) BookshelfSyncManager.appContext;
                        activity.dismissProgressDelayed();
                    }
                }

                @Override
                public void onProductNotFound(List conflictIds) {
                    // Unlike the other failures, no ids are collected: deleteEntries gets null,
                    // the sync state is reset, and no repush follows.
                    pendingData = null;

                    database.deleteEntries(null);
                    database.resetSyncState();
                    ApiResultCode ret = ApiResultCode.PRODUCT_NOT_FOUND;
                    syncResult = ret;

                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }
                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (appContext instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) BookshelfSyncManager.appContext;
                        activity.dismissLoadingDialogDelayed();
                    } else if (appContext instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) BookshelfSyncManager.appContext;
                        activity.dismissProgressDelayed();
                    }
                }

                @Override
                public void onNetworkError(List conflictIds) {
                    // Same cleanup and repush as onParameterError, reporting NETWORK_ERROR.
                    BookshelfSyncManager.database.deleteEntries(collectConflictIds(pendingData, conflictIds));
                    pendingData = null;
                    restartSync(appContext);
                    ApiResultCode ret = ApiResultCode.NETWORK_ERROR;
                    syncResult = ret;
                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }

                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (appContext instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) BookshelfSyncManager.appContext;
                        activity.dismissLoadingDialogDelayed();
                    } else if (appContext instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) BookshelfSyncManager.appContext;
                        activity.dismissProgressDelayed();
                    }
                }

                @Override
                public void onSyncSuccess(final Context context, Long nextOrder) {
                    pendingData = null;

                    // Local changes are cleared and nextOrder is stored as the sync time before
                    // any repush, so the repush reads the database after this save.
                    database.clearLocal();

                    database.saveSyncTime(nextOrder);

                    // A successful send clears a set conflict preference and redraws the menu
                    // button, so gated pushes go through again.
                    if (AppPreferences.isAutoSyncConflict(context) == true) {

                        refreshBookshelfView(false);

                    }

                    // Here and below the context handed in by the task is used, not appContext.
                    restartSync(context);
                    ApiResultCode ret = ApiResultCode.SUCCESS;
                    syncResult = ret;
                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }
                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (context instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) context;
                        activity.dismissLoadingDialogDelayed();
                    } else if (context instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) context;
                        activity.dismissProgressDelayed();
                    }
                }

                @Override
                public void onIdPairMismatch(List conflictIds) {
                    if (KReaderLog.enabled)
                        KReaderLog.debug("★★★過去時刻での本棚自動同期の更新が拒否された。");
                    // Entries for requests sent before the rejected one are deleted first, then
                    // deleteEntries(null) runs as in onProductNotFound; the conflict preference is
                    // then cleared, and no repush follows.
                    database.deleteEntries(collectConflictIds(pendingData, conflictIds));
                    pendingData = null;
                    database.deleteEntries(null);
                    ApiResultCode ret = ApiResultCode.E99002_DIFFERENT_ID_PAIR;
                    syncResult = ret;

                    refreshBookshelfView(false);

                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }
                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (appContext instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) BookshelfSyncManager.appContext;
                        activity.dismissLoadingDialogDelayed();
                    } else if (appContext instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) BookshelfSyncManager.appContext;
                        activity.dismissProgressDelayed();
                    }
                }

                @Override
                public void onLoginFailed(List conflictIds) {
                    // Same cleanup and repush as onParameterError, reporting LOGIN_FAILED.
                    BookshelfSyncManager.database.deleteEntries(collectConflictIds(pendingData, conflictIds));
                    pendingData = null;
                    restartSync(appContext);
                    ApiResultCode ret = ApiResultCode.LOGIN_FAILED;
                    syncResult = ret;

                    if (isPassive) {
                        if (null != syncLatch) {
                            syncLatch.countDown();
                        }
                    }
                    if (null != task) {
                        task.runResultTask(syncResult);
                    }

                    if (appContext instanceof SelectingBookshelfListActivity) {
                        SelectingBookshelfListActivity activity = (SelectingBookshelfListActivity) BookshelfSyncManager.appContext;
                        activity.dismissLoadingDialogDelayed();
                    } else if (appContext instanceof SelectingBookshelfActivity) {
                        SelectingBookshelfActivity activity = (SelectingBookshelfActivity) BookshelfSyncManager.appContext;
                        activity.dismissProgressDelayed();
                    }
                }

            }).executeOnThreadPool(new Void[0]);

            // A non-passive call does not wait for the send, so it returns syncResult as left by
            // an earlier callback, or SUCCESS if none has run; this send's outcome reaches the
            // caller only through task.
            if (false == isPassive) {
                return this.syncResult;
            }
            try {
                // Blocks the calling thread until a callback counts the latch down; on
                // interruption the stack trace is printed and the current syncResult is returned.
                this.syncLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return this.syncResult;
        }

        // A send is already in progress: retry once it has finished
        syncing = true;
        // The refusal is reported to task as well, and data is not kept; restartSync later pushes
        // from a fresh database read instead.
        if (null != task) {
            task.runResultTask(ApiResultCode.AUTO_SYNC_BOOK_SHELF_SENDING_ERROR);
        }

        return ApiResultCode.AUTO_SYNC_BOOK_SHELF_SENDING_ERROR;
    }

    /**
     * Returns the auto_sync_set_id strings of pendingData entries before the first entry of
     * conflictIds, compared by object identity, so a match needs the very Map objects held in
     * pendingData. With pending [a(id 3), b(id 3), c(id 7)] and conflictIds [c], the result is
     * ["3", "3"]; if nothing matches, every id is returned. Null input or an empty conflictIds
     * gives null.
     */
    private List collectConflictIds(List pendingData, List conflictIds) {
        if (null == pendingData || null == conflictIds) {
            return null;
        }

        int conflictCount = conflictIds.size();
        if (conflictCount <= 0) {
            return null;
        }

        // Only the first element is read; later entries of conflictIds do not affect the result.
        Map first = (Map) conflictIds.get(0);

        List validData = new ArrayList();
        Iterator<Map> iterator = pendingData.iterator();
        while (iterator.hasNext()) {
            Map item = iterator.next();
            if (item == first) {
                break;
            }
            String autoSyncSetId = (String) item.get("auto_sync_set_id");
            validData.add(autoSyncSetId);
        }

        return validData;
    }

    /**
     * Runs only when a call was turned away during the last send. It goes through pushDbData, so
     * the conflict flag is checked again. It reads the send data through a new BookshelfManager
     * instead of the shared one.
     */
    private void restartSync(final Context context) {
        if (syncing) {
            syncing = false;
            BookshelfSyncManager.this.pushDbData(new BookshelfManager(context).getBookshelves());
        }
    }

    /**
     * Has no effect while the conflict preference is off, so the toast is queued only for a
     * conflict already in force.
     */
    public void setRetryPending() {
        if (false == AppPreferences.isAutoSyncConflict(appContext)) {
            return;
        }
        this.retryPending = true;
    }

    /**
     * With the preference on, the call still reaches pushDbDataInternal, which returns
     * E99002_CONFLICT unless there is no token or data is null; the toast is extra feedback on top
     * of that.
     */
    public ApiResultCode pushDbData(BookshelfGroup[] data) {
        KReaderLog.warn("pushDbDataToSendCache");
        if (false == AppPreferences.isAutoSyncConflict(appContext)) {
            return this.pushDbDataInternal(data, false, false, null);
        }

        if (this.retryPending) {
            this.retryPending = false;
            // The toast is posted 500 ms later on the main thread through handler, so it can be
            // requested from any thread; retryPending is cleared first, so it shows once per
            // setRetryPending call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, appContext.getString(R.string.msg_conflict), Toast.LENGTH_LONG).show();
                }
            }, 500L);
        }
        return this.pushDbDataInternal(data, false, false, null);
    }

    /**
     * Same as pushDbData, but task also receives every result code, including the early ones and
     * the refusal while a send is running.
     */
    public ApiResultCode pushDbDataWithListener(BookshelfGroup[] data, BookshelfUpdateTask task) {
        if (false == AppPreferences.isAutoSyncConflict(appContext)) {
            return this.pushDbDataInternal(data, false, false, task);
        }

        if (this.retryPending) {
            this.retryPending = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, appContext.getString(R.string.msg_conflict), Toast.LENGTH_LONG).show();
                }
            }, 500L);
        }
        return this.pushDbDataInternal(data, false, false, task);
    }

    /**
     * Passing is99002 as true skips the conflict-preference check and the toast, so this is the
     * only push in this class that gets past a set conflict preference; the token, null data and
     * busy checks still apply.
     */
    public ApiResultCode pushDbDataSilently(BookshelfGroup[] data) {
        return this.pushDbDataInternal(data, false, true, null);
    }

    /**
     * The preference is written before any cast, so it is stored even when appContext is not an
     * Activity and the ClassCastException path skips the view updates.
     */
    public void refreshBookshelfView(boolean autoSync) {
        AppPreferences.setAutoSyncConflict(appContext, autoSync);

        try {
            // 描画の更新
            View decorView = ((Activity) appContext).getWindow().getDecorView();
            View rootView = decorView.findViewById(android.R.id.content);
            if (rootView != null) {
                MenuOpenButton menuOpenButton = (MenuOpenButton) rootView.findViewById(R.id.menuopen_button);
                if (menuOpenButton != null) {
                    menuOpenButton.invalidate();
                }
            }

            // A BookshelfSetPreferenceActivity in front refreshes its own auto-sync display.
            if ((Activity) appContext instanceof BookshelfSetPreferenceActivity) {
                ((BookshelfSetPreferenceActivity) appContext).refreshAutoSyncState();
            }

            // Reads the top activity of the current task; the check below compares its name with
            // the Class toString form, "class " plus the full name, so contains matches the full
            // class name of either activity.
            ActivityManager activityMan = (ActivityManager) appContext.getSystemService(Activity.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> procInfoList = activityMan.getRunningTasks(1);
            String topActivityName = procInfoList.get(0).topActivity.getClassName();
            if (KReaderLog.enabled) {
                KReaderLog.debug("★★★topActivity - className:" + topActivityName);
            }
            if (BookshelfListActivity.class.toString().contains(topActivityName) ||
                    MakeBookshelfActivity.class.toString().contains(topActivityName)) {
                BookshelfListActivity.doNothing();
            }
        } catch (ClassCastException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("cannot get view object", e);
            }
        }
    }
}
