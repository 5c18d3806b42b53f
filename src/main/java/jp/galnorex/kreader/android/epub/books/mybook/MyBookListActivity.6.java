/*
 * Bookshelf screen that reloads, re-sorts and patches its book list, sends book opening through
 * login and download checks, and moves books between shelves. A sort change starts in
 * postDelayedLoad, which shows a progress dialog and posts a refresh runnable on the coordinator
 * layout; showResultMessage applies the order, updates the view and dismisses that dialog.
 * Refreshes run BookListVersionUpTask serially, with listeners that keep any returned toast and,
 * when auto sync is on, sync reading points and then refresh. The public static dispatch methods
 * let other classes reach the private handlers.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import book.BookEntry2;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import result.CompletionResult;
import shelf.CategoryFilter;
import shelf.ShelfList;
import source.BookSource;
import sync.ReadingPointSync;
import sync.SyncResult;

/**
 * 書棚画面
 */
public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {

    private CoordinatorLayout coordinatorLayout;
    /**
     * Passed to adapter.setAllExpanded on every sort change, so the expansion state after
     * re-sorting follows this flag.
     */
    private boolean editing;

    private ShelfPlacement bookshelf;
    ShelfSelectAdapter adapter2;
    /**
     * Given to BookListVersionUpTask in startBookDownload and startRefreshTask, and asked for the
     * input method service in toggleKeyboard, instead of this.
     */
    MyBookListActivity hostActivity;

    private void postDelayedLoad(SortOrder order) {
    	showProgressDialog();
    	MyBookListRefreshRunnable2 runnable = new MyBookListRefreshRunnable2(MyBookListActivity.this, order);
    	// The runnable runs on the UI thread 100 ms after the progress dialog has been shown.
    	coordinatorLayout.postDelayed(runnable, 100);
    }

    /**
     * 並び順を変更
     * @param order 変更後の並び順
     */
    private void showResultMessage(SortOrder order) {
        applySortOrder(order);
        setOrderBy(order);
        // Re-sorting resets the expansion of every item to the editing flag and scrolls back to
        // the first position.
        adapter.setAllExpanded(editing);
        recyclerView.l1(0);
        // The format resource is filled with the label of the order returned by getSortOrder after
        // setOrderBy has stored the new one.
        String message = String.format(getResources().getString(2131756093), getResources().getString(getSortOrder().getLabelResId()));
        showSnackbar(coordinatorLayout, message, false, null, null);

        // Closes the progress dialog opened by postDelayedLoad.
        dismissDialog();
    }

    /**
     * Key filter for a dialog. It returns false only for the back key, so the dialog's own back
     * handling still runs, and true for every other key, which marks that key as consumed.
     */
    @SuppressWarnings("UnusedParameters")
    private static boolean handleBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = false;
        }
        return ret;
    }

    /**
     * 共通ダイアログ終了処理
     */
    private void onDialogClosed(DialogInterface dialog, int buyButton) {
        // Both arguments are ignored. Any button only closes the common dialog.
        closeCommonDialog();
    }

    private void reloadBookshelf() {
        // 選択書棚を設定
        restoreSelectedShelf();
        // デフォルトの並び順で再読み込み
        setOrderBy(defaultSortMode);
        // Runs after the selected shelf is restored and the default sort order is set, then closes
        // any dialog.
        loadContent();
        dismissDialog();
    }

    /**
     * リスト位置情報をクリアして一覧を再読み込みする
     */
    private void clearListPosition(){

        // While any download is active or queued, the pull-to-refresh spinner is stopped and
        // nothing is reloaded.
        if(BookDownloadManager.getActiveAndQueued().isEmpty() == false){
            swipeRefresh.setRefreshing(false);
            // ダウンロード中は処理しない
            return;
        }
       // Dates are reset through CategoryFilter only in cover display with the cache enabled.
       if(cacheEnabled && coverMode == BookListAdapter.DisplayStyle.COVER){
           CategoryFilter filter = new CategoryFilter(database);
           filter.resetDates();
       }

        // リスト位置情報クリア
        SharedPreferences prefs = getApplication().getSharedPreferences(getApplication().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Without the stored position key, the reloaded list does not return to the previous
        // scroll position.
        editor.remove("MyBookListActivityPosition");
        editor.apply();

        reloadBookList();
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        // Unregisters from the same LocalBroadcastManager instance that finishReceiver must have
        // been registered with.
        bm.unregisterReceiver(finishReceiver);
    }

    /**
     * 特定の書籍のみを再構築
     * @param uuid
     */
    private void updateBookByUuid(String uuid){
        // Passes false, so replaceBookEntry is skipped and only the copies held in the list are
        // swapped.
        updateBookInList(uuid, false);
    }

    /**
     * 指定したuuidの書籍を一覧内で最新の情報に差し替える
     */
    private void updateBookInList(String uuid, boolean v) {
        KReaderLog.debug("updateBook start uuid " + uuid);
        // A uuid that the DAO cannot find leaves the list unchanged.
        BookEntry2 entry = itemDao.getBook(uuid);
        if(entry==null){
            return;
        }
        if(v) {
            replaceBookEntry(entry);
        }

		// Visits one level of children under each top-level node. Shelf items and empty-book
		// placeholders hold lists of entries, and any other node holds a single BookEntry2.
		for(BookTreeNode item : items) {
			for(BookTreeNode node : item.getChildren()) {
				if (node.getData() instanceof BookshelfItem) {
					List<BookEntry2> bookList = ((BookshelfItem) node.getData()).getItems();
					if(bookList == null){
						continue;
					}
					if(bookList.size() <= 0){
						continue;
					}

					// Only the first entry with a matching uuid is replaced in each list. The
					// other lists are still searched.
					int index = -1;
					for(int i = 0; i < bookList.size(); i++) {
						BookEntry2 tmpEntry = bookList.get(i);
						if(tmpEntry.getUuid().equals(uuid)) {
							index = bookList.indexOf(tmpEntry);
							break;
						}
					}
					if(index == -1) {
						continue;
					}
					// The entry is swapped inside the list in place. The adapter is not told about
					// this change.
					bookList.set(index, entry);
                } else {
                    if (node.getData() instanceof EmptyBookInfo) {
                        List<BookEntry2> bookList = ((EmptyBookInfo) node.getData()).getBookList();
						if(bookList == null){
							continue;
						}
						if(bookList.size() <= 0){
							continue;
						}

						int index = -1;
						for(int i = 0; i < bookList.size(); i++) {
							BookEntry2 tmpEntry = bookList.get(i);
							if(tmpEntry.getUuid().equals(uuid)) {
								index = bookList.indexOf(tmpEntry);
								break;
							}
						}
						if(index == -1) {
							continue;
						}
						bookList.set(index, entry);
                    } else {
                        if (((BookEntry2) node.getData()).getUuid().equals(uuid)) {
                            node.setData(entry);
                            // The adapter position passed here comes from looking the node up in
                            // items.
                            int i = items.indexOf(node);
                            adapter.replaceItem(i, node);
                        }
                    }
                }
			}
        }

        KReaderLog.debug("updateBook end");
    }

    /**
     * 書籍を開く前にダウンロード処理
     *
     * @param uuid
     */
    final void startBookDownload(String uuid, boolean isRead) {
       // ログイン確認
        if (!LoginState.isLoggedIn(this)) {
            // ログイン画面に移動する
            AppInitializer.openLoginActivity(this);
            // Without a login the login screen opens and no download starts.
            return;
        }

        // When openBookById returns true the method stops. Otherwise a version-up task runs
        // serially with a BookDownloadTask for this uuid as its listener.
        boolean positive = openBookById(uuid, isRead);
        if(positive){
            return;
        }

        BookListVersionUpTask task = new BookListVersionUpTask(itemDao, null, hostActivity,
                new BookDownloadTask(this,uuid,isRead));
        task.executeSerially();
    }

    /**
     * ログイン状態と書籍の提供元から、ダウンロードが必要かを判定する
     *
     * @param entry
     * @return
     */
    private boolean isDownloadRequired(BookEntry2 entry) {

        // Traced cases: a null entry gives false, store-only login with source 2 gives false, and
        // any login that is not partner-only gives true. With partner-only login, source 1 gives
        // false and any other source gives true.
        if (entry == null) {
            return false;
        }

        if (LoginState.isStoreLoginOnly(this) && entry.getSource() == 2) {
            return false;
        }

        if (!LoginState.isPartnerLoginOnly(this)) {
            return true;
        }

        return entry.getSource() != 1;
    }

    private void startRefreshTask() {
        // A serial version-up whose results are reported through BookListToastListener.
        BookListVersionUpTask task = new BookListVersionUpTask(itemDao, null, hostActivity,
                new BookListToastListener(this), true, true);
        task.executeSerially();
    }

    /**
     * 一覧を更新し、設定に応じて読書位置の同期を行う
     */
    private void runVersionUpWithSync() {
        // Same task shape as startRefreshTask, but the listener decides about reading-point sync
        // when the task finishes.
        new BookListVersionUpTask(itemDao, null, this, new BookListVersionUpTask.Listener() {
            @Override
            public void onFinished(Toast toast) {
                if (toast != null) {
                    MyBookListActivity.this.setToast(toast);
                }
                // The application context must be an ApplicationStatus for this cast to succeed.
                boolean syncEnabled = ((ApplicationStatus) MyBookListActivity.this.getApplicationContext()).getSettings().isAutoSyncEnabled();
                if (!syncEnabled) {
                    return;
                }
                BookListBase activity = MyBookListActivity.this;
                // Sync failures are ignored. Only a completed sync refreshes the list.
                ReadingPointSync.start(activity, activity.itemDao, AppPreferences.getAccountId(activity), new ReadingPointSync.Callback() {
                    @Override
                    public void onFailed(SyncResult result) {
                        // 何もしない
                    }

                    @Override
                    public void onCompleted() {
                        MyBookListActivity.this.refreshAfterSync();
                    }
                });
            }
        }, true, true).executeSerially();
    }

    /**
     * Static forwarders like this one let other classes call private or inherited handlers on a
     * given activity.
     */
    public static void forwardShowUpdateToast(MyBookListActivity activity, String uuid, boolean isRead, Toast toast) {
        activity.showUpdateToast(uuid, isRead, toast);
    }

    private void showUpdateToast(String uuid, boolean isRead, Toast toast) {
        // If openBookById returns false, the radio choice dialog is shown and any toast is kept
        // through setToast.
        boolean positive = openBookById(uuid, isRead);
        if(positive){
            return;
        }
        showRadioChoiceDialog(true);
        if(toast != null) {
            setToast(toast);
        }
    }

    public static void dispatchBookResult(MyBookListActivity activity, BookSource source, CompletionResult result) {
        activity.onPurchaseResult(source, result);
    }

    public static void dispatchViewClick(MyBookListActivity activity, View v) {
        activity.onCancelClick(v);
    }

    public static void dispatchDialogClick(DialogInterface dialog, int buyButton) {
        onDialogNoOp(dialog, buyButton);
    }

    public static void dispatchToast(Toast toast) {
        ignoreToast(toast);
    }

    public static void forwardUpdateEntries(MyBookListActivity activity, Map dbCheckList, String currentTaskCode, List events) {
        activity.updateEntries(dbCheckList, currentTaskCode, events);
    }

    private void toggleKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no show flags and HIDE_NOT_ALWAYS, this shows the keyboard when it is hidden and
        // hides it when shown, unless it was forced open.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 書籍を指定した本棚へ移動し、結果を送信する
     *
     * @param uuid 書籍のuuid
     * @param shelfId 移動先の本棚ID
     */
    private void moveBookToShelf(String uuid, String shelfId) {
        // An empty or null shelf id ends the selection without moving the book or sending a sync.
        if (TextUtils.isEmpty(shelfId)) {
            adapter2.finishSelection();
            return;
        }
        // Long.valueOf throws NumberFormatException if the shelf id is not numeric.
        Long id = Long.valueOf(shelfId);
        long idValue = id;
        BookEntry2 entry = findBookByUuid(uuid);
        if (entry != null) {
            itemDao.moveToShelf(this, entry, id);
            itemDao.update(entry);
            // The shelf name comes from the first option with a matching id. If no option matches,
            // the name is left as it was.
            for (ShelfList.ShelfOption option : shelfOptions) {
                if (option.id == idValue) {
                    entry.setShelfName(option.name);
                    break;
                }
            }
        }
        // The selection ends and the sync is sent even when no book matched the uuid.
        adapter2.finishSelection();
        BookshelfSyncController.Params params = new BookshelfSyncController.Params();
        BookshelfSyncController.Key key = BookshelfSyncController.Key.SHELF_ID;
        // The same shelf id is placed under SHELF_ID in both the primary and the secondary
        // parameters.
        params.primary.put(key, shelfId);
        params.secondary.put(key, shelfId);
        new BookshelfSyncController(this,
                BookshelfSyncController.BookshelfScreen.DOWNLOAD_BOOKSHELF_SELECT_A,
                BookshelfSyncController.BookshelfAction.BOOKSHELF_SELECT, null, params).send();
    }

    private void runDelayedUiTask() {
        // Blocks the calling thread for 300 ms before posting BookListRunnable to the UI thread,
        // so this must not be called on the UI thread.
        SystemClock.sleep(300);
        runOnUiThread(new BookListRunnable(this));
    }

}
