/*
 * Manages the user's book list: it applies loaded list data, switches an edit mode and removes or
 * archives the selected books. Selected books are re-read from itemDao, checked, and confirmed by
 * a notice dialog if needed. processBooks then sorts them: some are dropped from the local store,
 * some are cleaned up, and the rest go on to processing. Files of unavailable non-shelf books are
 * deleted off-thread before startBookLoader runs a SyncBookshelfTask through a loader. On success
 * it saves the item order and syncs each affected shelf; on every result it then dismisses
 * progress and refreshes the books.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import app.sync.ApiResultCode;
import app.sync.FileDeleteTask;
import app.sync.ProductInfo;
import app.sync.SyncBookshelfTask;
import app.db.MarkDao;
import app.db.StickyPageStore;
import java.util.ArrayList;
import java.util.List;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfPlacement;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookStorage;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.dialog.BookMenuPopup;
import app.bookshelf.ui.BookInfoSource;

public class MyBookListActivity
	extends
		BookListBase
	implements
		LoaderManager.LoaderCallbacks
{
	/**
	 * Passes the layout-change arguments unchanged to layoutTagViews on the given instance.
	 */
	public static void applyLayout(MyBookListActivity instance, View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		instance.layoutTagViews(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
	}

	/**
	 * Returns handleBackKey's result as the key-handled flag.
	 */
	public static boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
	{
		return MyBookListActivity.handleBackKey(dialogInterface, keyCode, event);
	}

	public static void onDialogClick(DialogInterface dialogInterface, int which)
	{
		MyBookListActivity.handleDialogClick(dialogInterface, which);
	}

	/**
	 * Only calls toggleKeyboard on the instance.
	 */
	public static void refreshBookList(MyBookListActivity instance)
	{
		instance.toggleKeyboard();
	}

	public static void showToast(MyBookListActivity instance, Toast toast)
	{
		instance.displayToast(toast);
	}

	static boolean sStateFlag;

	/**
	 * 編集モードか否か.
	 */
	private boolean editing;

	public BookInfoSource currentBook;

	private BookshelfPlacement bookshelf;

	/**
	 * The base class applies the data first; filter tags and panel padding are then rebuilt, and
	 * follow-up work goes to MyBookListUpdateRunnable on the shared DispatcherPool.
	 */
	@Override
	public void applyBookListData(MyBookListData data)
	{
		super.applyBookListData(data);
		buildFilterTags(filterGroupLayout);
		updatePanelPadding();
		DispatcherPool.getInstance().shutdown();
		DispatcherPool.getInstance().execute(new MyBookListUpdateRunnable(this));
	}

	/**
	 * The adapter always receives the current edit flag. In edit mode position 0 is passed to l1;
	 * otherwise the root node's index is used, or else the header cell's tree.
	 */
	private void selectCurrentTree()
	{
		adapter.setEditMode(editing);
		if (editing)
		{
			recyclerView.l1(0);
			return;
		}
		BookTreeNode node = getRootNode();
		int checkedId;
		if (node != null)
		{
			// indexOf yields -1 when the root node is not in items, and that -1 is passed on
			// unchanged.
			int position = items.indexOf(getRootNode());
			recyclerView.l1(position);
			return;
		}
		// The cast assumes the view found in contentContainer is a SecondaryHeaderBookListCell; if
		// its tree is null, nothing is passed to l1.
		SecondaryHeaderBookListCell cell = (SecondaryHeaderBookListCell) contentContainer.findViewById(
			2131297755);
		BookTreeNode bookTree = cell.getBookListTree();
		if (bookTree != null)
		{
			checkedId = items.indexOf(bookTree);
			recyclerView.l1(checkedId);
		}
	}

	/**
	 * Shows the notice, then starts RefreshTask on the thread pool, so this method returns before
	 * the removal finishes.
	 */
	final void deleteSelected(List<BookInfoSource> removeItems)
	{
		Notifier.show(this, getText(2131755818), getClass().getName(),
			getText(2131755865));
		new RefreshTask(removeItems).executeOnThreadPool(new Void[0]);
	}

	/**
	 * 書籍が選択された時の処理.
	 *
	 * @param selected
	 * 選択された BookInfo のリスト.
	 */
	final void checkSelectedBooks(List<BookInfoSource> selected)
	{
		List<BookInfoSource> availableBooks = new ArrayList<>();
		boolean dialogShown = false;
		for (BookInfoSource kv : selected)
		{
			// Each book is re-read by getVersion, so the flags checked below come from the stored
			// record rather than from the passed object.
			BookInfoSource latestBook = itemDao.findBook(kv.getVersion());
			// A book that is new, locked and completed is left out of availableBooks whenever
			// LoginPrompts returns a builder for it.
			if (latestBook.isNew() && latestBook.isLocked() && latestBook.isCompleted())
			{
				AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(this, latestBook);
				if (loginDialog != null)
				{
					continue;
				}
			}
			availableBooks.add(latestBook);
			// Set once any kept book already has a stored file; once it is true, later books are
			// not checked.
			if (!dialogShown
				&& BookStorage.hasBookFile(this, latestBook.getVersion()))
			{
				dialogShown = true;
			}
		}

		// For example, with three kept books where one has a stored file, processing runs only
		// from the notice dialog's click callback.
		boolean noItems = availableBooks.size() == 0;
		if (!noItems)
		{
			Notifier.show(this, getText(2131755818), getClass().getName(),
				getText(2131755863));
			if (!dialogShown)
			{
				processBooks(availableBooks, true);
			}
			else
			{
				BookStorage.createNoticeDialog(this,
					(dialog, which) -> processBooks(availableBooks, true));
			}
			return;
		}

		// Reached only when selected was empty or every book in it was skipped.
		AlertDialog.Builder dialog = createConfirmDialog();
		dialog.show();
	}

	/**
	 * The negative button has a null listener, so pressing it only closes the dialog.
	 */
	private AlertDialog.Builder createConfirmDialog()
	{
		return new AlertDialog.Builder(this)
			.setTitle(2131755313)
			.setMessage(2131755312)
			.setNegativeButton(2131756185, null);
	}

	private void processBooks(List<BookInfoSource> availableBooks, boolean shouldCount)
	{
		List<BookInfoSource> filtered = new ArrayList<>();
		for (BookInfoSource kv : availableBooks)
		{
			// New books are removed from itemDao and take no further part.
			if (kv.isNew())
			{
				itemDao.removeBook(kv
					.getVersion(), getApplicationContext());
				continue;
			}
			// Locked books are updated in itemDao, and any finished sample-book download entry for
			// them is removed; they are not processed further.
			if (kv.isLocked())
			{
				itemDao.updateBook(this, kv);
				if (BookDownloadManager
					.isFinishedListed(kv.getVersion(), ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK))
				{
					BookDownloadManager
						.removeFinishedEntry(kv.getVersion(), ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK);
				}
				continue;
			}
			if (kv.isCompleted())
			{
				filtered.add(kv);
				continue;
			}
			// shouldCount is true at the only call shown, so an incomplete book that is neither
			// new nor locked is kept only if isDownloadRequired says so.
			if (shouldCount)
			{
				if (isDownloadRequired(kv))
				{
					filtered.add(kv);
				}
			}
			else if (!(kv instanceof ShelfBook))
			{
				filtered.add(kv);
			}
		}

		// Shown before the optional asynchronous delete so that it covers both paths; the loader
		// callback dismisses it.
		showProgressDialog();
		List<String> paths = new ArrayList<>();
		for (BookInfoSource kv : filtered)
		{
			// Only files of filtered books that are not available and are not ShelfBook instances
			// are queued for deletion.
			if (!kv.isAvailable(this)
				&& !(kv instanceof ShelfBook))
			{
				paths.add(kv.getVersion());
			}
		}
		// On both paths startBookLoader gets the full availableBooks for the sync and filtered
		// only for the shelf ids.
		if (!paths.isEmpty())
		{
			(new FileDeleteTask(
				this,
				paths.toArray(new String[0]),
				new FileDeleteTask.FileDeleteListener()
				{
					@Override
					public void onFilesDeleted()
					{
						MyBookListActivity.this.startBookLoader(availableBooks, filtered);
					}
				}
			)).executeOnThreadPool(new Void[0]);
		}
		else
		{
			startBookLoader(availableBooks, filtered);
		}
	}

	private void startBookLoader(List<BookInfoSource> availableBooks, List<BookInfoSource> process)
	{
		// Computed before the loader starts so that the callback below can use it after the result
		// arrives.
		List<Long> shelfIds = ShelfIdCollector.collect(process);
		s1().f(1, null,
			new LoaderManager.LoaderCallbacks()
			{
				// Set only after a successful result, and it decides whether showLoadingDialog
				// runs at the end; it is never reset.
				boolean initialized = false;
				/**
				 * Callback for delivering the result of the load request.  Will
				 * be called when the data is loaded so the UI can be updated.
				 * This function will be called for you on the main thread,
				 * however you should not perform heavy (or blocking) work here to
				 * avoid stalling the application; dispatch such operations to a
				 * background thread.
				 *
				 * @param loader The loaded data.
				 * @param data   The result of the load.
				 */
				@Override
				public void onLoadFinished(Loader loader, Object data)
				{
					// The cast assumes the loader delivers an ApiResultCode.
					onSyncResult(loader, (ApiResultCode) data);
				}

				public void onSyncResult(Loader loader, ApiResultCode data)
				{

					MyBookListActivity.this.dismissProgressDialog();
					// LOGIN_FAILED gets its own message; any other non-success result gets a
					// general one. Both dialogs offer only an OK-style button.
					if (ApiResultCode.SUCCESS != data)
					{
						if (ApiResultCode.LOGIN_FAILED != data)
						{
							AlertDialog dialog = new AlertDialog.Builder(
								MyBookListActivity.this)
								.setMessage(2131755303)
								.setPositiveButton(2131756185, null)
								.show();
						}
						else
						{
							AlertDialog dialog = new AlertDialog.Builder(
								MyBookListActivity.this)
								.setMessage(2131755304)
								.setPositiveButton(2131756185, null)
								.show();
						}
					}
					else
					{
						// Item order is saved for every shelf before any shelf sync begins.
						for (Long value : shelfIds)
						{
							MyBookListActivity.this.saveItemOrder(value);
						}

						for (Long pa : shelfIds)
						{
							BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
							// Before and after hold the same id string, for example shelf 42 gives
							// "42" in both.
							changeLog.before
								.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(pa));
							changeLog.after
								.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(pa));
							BookshelfSyncController syncController = new BookshelfSyncController(
								MyBookListActivity.this,
								BookshelfSyncController.BookshelfScreen.BOOK_LIST,
								BookshelfSyncController.BookshelfAction.BOOK_LIST_ARCHIVE,
								null,
								changeLog
							);
							syncController.syncShelfAndReload();
						}

						this.initialized = true;
					}

					// Runs after both success and failure.
					MyBookListActivity.this.dismissProgressDialog();
					MyBookListActivity.this.refreshBooks();
					MyBookListActivity.this.updateLoadingState(false);
					if (!this.initialized)
					{
						return;
					}
					MyBookListActivity.this.showLoadingDialog();
				}

				@Override
				public Loader onCreateLoader(int id, Bundle args)
				{
					// Sorts availableBooks into three de-duplicated lists: versions of non-shelf
					// books, versions of shelf books, and the product ids of shelf books with a
					// leading E or e removed, for example "E123" becomes "123".
					List<String> sqlSelectPlaceholders = new ArrayList<>();
					List<String> sqlLessonIdPlaceholders = new ArrayList<>();
					List<String> sqlBookIdPlaceholders = new ArrayList<>();
					for (BookInfoSource kv : availableBooks)
					{
						// The do/while(false) lets break skip the non-shelf branch once a shelf
						// book is handled.
						do
						{
							if (kv instanceof ShelfBook)
							{
								if (!sqlLessonIdPlaceholders
									.contains(kv.getVersion()))
								{
									sqlLessonIdPlaceholders
										.add(kv.getVersion());
								}
								String version = MyBookListActivity.this.itemDao.getProductId(kv
									.getVersion());
								if (version.startsWith("E")
									|| version.startsWith("e"))
								{
									version = version.substring(1);
								}
								if (!sqlBookIdPlaceholders.contains(version))
								{
									sqlBookIdPlaceholders.add(version);
								}
								break;
							}
							if (!sqlSelectPlaceholders
								.contains(kv.getVersion()))
							{
								sqlSelectPlaceholders.add(kv
									.getVersion());
							}
						}
						while (false);
					}
					// SyncBookshelfTask receives the three arrays by position, so this order must
					// be kept.
					String[][] bookIds = {
						sqlSelectPlaceholders.toArray(new String[0]),
						sqlLessonIdPlaceholders.toArray(new String[0]),
						sqlBookIdPlaceholders.toArray(new String[0])
					};
					// Both stores share the activity's database.
					StickyPageStore stickyPageDao = new StickyPageStore(MyBookListActivity.this.database);
					MarkDao markDao = new MarkDao(MyBookListActivity.this.database);
					return new SyncBookshelfTask(MyBookListActivity.this, bookIds, MyBookListActivity.this.itemDao,
						markDao, stickyPageDao);
				}

				@Override
				public void onLoaderReset(Loader loader)
				{
					// Repeats the final clean-up of onSyncResult, including showLoadingDialog if a
					// success was already seen.
					MyBookListActivity.this.dismissProgressDialog();
					MyBookListActivity.this.refreshBooks();
					MyBookListActivity.this.updateLoadingState(false);
					if (!this.initialized)
					{
						return;
					}
					MyBookListActivity.this.showLoadingDialog();
				}
			}).h();
	}

	/**
	 * 編集状態を切り替え.
	 */
	private void toggleEditMode(ImageButton button, View scrollView)
	{
		// The flag flips before the icon change and selectCurrentTree, which reads it.
		editing = !editing;
		if (editing)
		{
			button.setImageResource(2131231334);
		}
		else
		{
			button.setImageResource(2131231325);
		}
		selectCurrentTree();
	}

	private void showSortMenu(View view)
	{
		int headerHeight = LayoutUtils.getStatusBarHeight(getApplicationContext());
		// The popup lists the values of sortModeMap, and MenuActionHandler receives the same list
		// to map a choice back to a mode.
		ArrayList sortModes = new ArrayList<>(sortModeMap.values());
		BookMenuPopup popup = new BookMenuPopup(this, sortModes);
		popup.setListener(new MenuActionHandler(this, sortModes));
		// Offset by the status bar height so the popup sits below it.
		popup.showAt(findViewById(2131297402), headerHeight);
	}

	private void showErrorDialog()
	{
		Dialog dialog = new InputDialog.Builder(this).setTitleVisible(false).setMessage(2131755384)
			.setPositiveVisible(true).setPositiveButton(2131755423, new DialogPositiveClickListener())
			.setNegativeButton(2131756185, new MyBookListMenuClickListener(this)).create();
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Only toggles the filter panel; the view is not used.
	 */
	private void refresh(View view)
	{
		toggleFilterPanel();
	}

	private void reloadAll(View v)
	{
		showProgressDialog();
		resetViews();
		// Clears the saved list state before the tags are rebuilt, so they start from defaults.
		AppPreferences.clearBookListState(this);
		buildFilterTags(filterGroupLayout);
		updatePanelPadding();
		// The reload runs 100 ms later through the RecyclerView's message queue, after the views
		// have been reset.
		recyclerView.postDelayed(new MyBookListReloadRunnable(this), 100L);
	}

	/**
	 * Same as refresh: it only toggles the filter panel.
	 */
	private void refreshFromMenu(View v)
	{
		toggleFilterPanel();
	}
}
