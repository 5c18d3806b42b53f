/*
 * Shows the bookmark list for one book inside a parent activity's window. It lets the user add a
 * bookmark for the current page, rename, delete or clear bookmarks, and jump to a bookmarked page.
 * onCreate reads the book and page details from the launching intent and opens a writable database
 * that backs a StickyPageStore. onResume then wires the parent's header rearrange button and loads
 * the rows; while BookInfoUpdateTask is running it polls until the task finishes and loads again.
 * Each edit goes to the store first, then the list is re-queried and handed to the adapter.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.bookshelf.ui.BookInfoSource;

import app.books.api.Bookmark;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.NonDrmBookDao;
import app.db.ShelfDataStore;
import app.db.StickyPageStore;

import app.sync.SyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.HeaderView;

/**
 * Acts as the adapter's SelectionListener: the adapter asks isSelectable, and reports when a
 * selection starts or becomes empty, which enables or disables the delete button.
 */
public class BookMarkActivity extends SizedDialogActivity implements SelectionListAdapter.SelectionListener {
	private SelectionListAdapter bookmarkAdapter;
	private ExpandableListView bookmarkListView;
	private DatabaseHelper dbHelper;
	/**
	 * Opened in initDatabase and closed in onDestroy; the store and every book lookup here share
	 * this one connection.
	 */
	private SQLiteDatabase database;
	/**
	 * Declared as ShelfDataStore but always created as a StickyPageStore in initDatabase.
	 */
	private ShelfDataStore bookmarkDao;
	private String bookUuid;
	private boolean isBundle;
	private boolean isComic;
	/**
	 * Set only while a running BookInfoUpdateTask is being awaited; onPause cancels it so no
	 * reload is posted after the activity leaves the foreground.
	 */
	private Timer progressTimer;
	/**
	 * Page open in the viewer, taken from the intent and used when adding a bookmark for it; the
	 * page numbers default to 0 when the extras are missing.
	 */
	private String currentPageUri;
	private int currentPageNum;
	private int totalPageNum;
	private String bookFileName;
	private boolean isNoneDrm;

	/**
	 * Runs after the user confirms the clear-all dialog. It removes the book's entry through
	 * deleteOne, then rebuilds the rows from queryPairs with the default back-button label, as
	 * every edit here does, so the adapter mirrors the store.
	 */
	private void clearAllBookmarks() {
		this.bookmarkDao.deleteOne(this.bookUuid);
		this.bookmarkAdapter.removeSelectedRows();

		List bookmarkList = this.bookmarkDao.queryPairs(this.bookUuid, getString(R.string.back_button_default));
		this.bookmarkAdapter.setRows(bookmarkList);
		this.bookmarkAdapter.notifyDataSetChanged();
		this.bookmarkListView.invalidateViews();
	}

	/**
	 * Collects the Bookmark id of each selected row and passes them to the store in one insertAll
	 * call, then drops the selected rows and reloads the list from the store.
	 */
	private void deleteSelectedBookmarks() {
		List selectedBookmarks = this.bookmarkAdapter.getSelectedItems();
		List stickyPages = new ArrayList<>();

		for (Object selected : selectedBookmarks) {
			stickyPages.add(((Bookmark) selected).getId());
		}

		this.bookmarkDao.insertAll(stickyPages);
		this.bookmarkAdapter.removeSelectedRows();

		List bookmarkList = this.bookmarkDao.queryPairs(this.bookUuid, getString(R.string.back_button_default));
		this.bookmarkAdapter.setRows(bookmarkList);
		this.bookmarkAdapter.notifyDataSetChanged();
		this.bookmarkListView.invalidateViews();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Must run before any store access, because loadBookmarks in onResume relies on bookmarkDao
	 * and database. The comic flag from the intent is fixed into the store here.
	 */
	private void initDatabase() {
		this.dbHelper = new DatabaseHelper(getApplicationContext());
		this.database = this.dbHelper.getWritableDatabase();

		this.bookmarkDao = new StickyPageStore(this.database, this.isComic);
	}

	/**
	 * While a BookInfoUpdateTask is running, or when the store's isEnabled check is false, the
	 * ordinary list from queryPairs is shown. Otherwise the queryList rows are shown along with
	 * the rearrange header and a notice. showProgressDialog calls this again once the task ends.
	 */
	private void loadBookmarks() {
		boolean isSyncing = BookInfoUpdateTask.isRunning();
		if (isSyncing) {
			this.reloadBookmarkList();
		} else {
			boolean hasBookmarks = this.bookmarkDao.isEnabled(this.bookUuid);
			if (hasBookmarks) {
				this.loadBookmarksAndNotify();
			} else {
				this.reloadBookmarkList();
			}
		}
	}

	private void loadBookmarksAndNotify() {
		List bookmarks = this.bookmarkDao.queryList(this.bookUuid);
		this.showBookmarkList(bookmarks);

		// The header lives in the parent's view tree, not this activity's, so it is looked up
		// through getParent.
		HeaderView headerView = (HeaderView) getParent().findViewById(R.id.header);
		headerView.openRearrange();

		// The number 100 is formatted into the message text as a string.
		String notifyMessage = String.format(getString(R.string.book_marks_over_notify_message), String.valueOf(100));
		Toast.makeText(this, notifyMessage, Toast.LENGTH_LONG).show();
	}

	private void reloadBookmarkList() {
		List bookmarkList = this.bookmarkDao.queryPairs(this.bookUuid, getString(R.string.back_button_default));
		this.showBookmarkList(bookmarkList);
	}

	/**
	 * Runs a SyncTask for this book on the thread pool. On success it turns off bookmark and
	 * sticky syncing in the shared viewer settings and reports completion; on failure it shows the
	 * delete-failure message. Both callbacks show a dialog with no follow-up action.
	 */
	private void resetViewerSettings() {
		SyncTask syncTask = new SyncTask(this, this.bookUuid, false, new SyncTask.SyncCallback() {
			@Override
			public void onFailure() {
				BookMarkActivity.this.showConfirmDialog(0, R.string.app_sticky_delete_failure, null, false);
			}

			@Override
			public void onSuccess() {
				EpubViewerSettings settings = ((ApplicationStatus) BookMarkActivity.this.getApplicationContext()).getViewerSettings();
				settings.setSyncBookmark(false);
				settings.setSyncSticky(false);

				BookMarkActivity.this.bookmarkListView.invalidateViews();
				BookMarkActivity.this.showConfirmDialog(0, R.string.sticky_collection_delete_ok_dialog_content, null, false);
			}
		});
		syncTask.executeOnThreadPool(new Void[0]);
	}

	/**
	 * The result is set on the parent rather than on this activity, because this one runs inside
	 * it. The parent receives the page URI plus a transitionSticky flag of true, and then this
	 * activity finishes.
	 */
	private void returnSelectedPage(String pageUri) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("selectPageUri", pageUri);
		resultIntent.putExtra("transitionSticky", true);
		getParent().setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Entering rearrange mode shows the arrange menu; cancelling hides it and clears the
	 * selection. Both invalidate the rows so they redraw for the new mode.
	 */
	private void setupRearrangeButton() {
		HeaderView headerView = (HeaderView) getParent().findViewById(R.id.header);
		headerView.setOnRearrangeButtonClickListener(new HeaderView.RearrangeListener() {
			@Override
			public void onRearrangeRequested() {
				BookMarkActivity.this.bookmarkListView.invalidateViews();
				BookMarkActivity.this.findViewById(R.id.full_arrange_menu).setVisibility(View.VISIBLE);
			}

			@Override
			public void onRearrangeCancelled() {
				BookMarkActivity.this.bookmarkListView.invalidateViews();
				BookMarkActivity.this.findViewById(R.id.full_arrange_menu).setVisibility(View.GONE);
				BookMarkActivity.this.bookmarkAdapter.clearSelection();
			}
		});
	}

	/**
	 * Builds a fresh adapter on every call, so any earlier selection is dropped. The book record
	 * is looked up by file name for non-DRM books and by UUID otherwise.
	 */
	private void showBookmarkList(List bookmarks) {
		BookInfoSource bookInfoSource = null;

		if (this.isNoneDrm) {
			bookInfoSource = new NonDrmBookDao(this.database).findByFileName(this.bookFileName);
		} else {
			bookInfoSource = new BookDatabase(this.database).findBook(this.bookUuid);
		}

		// This local flag shadows the field: the adapter gets the book record's isCompleted value,
		// or false when no record is found, not the intent's comicFlag.
		boolean isComic = false;
		if (bookInfoSource != null) {
			isComic = bookInfoSource.isCompleted();
		}

		this.bookmarkAdapter = new SelectionListAdapter(this, this, this.isBundle, bookmarks, isComic);

		this.bookmarkListView = (ExpandableListView) findViewById(R.id.sticky_and_mark_list);
		this.bookmarkListView.setAdapter(this.bookmarkAdapter);
		this.bookmarkListView.setGroupIndicator(null);
		this.bookmarkListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// always keep expand of all group
				return true;
			}
		});

		// Every group is expanded once here, and the group click listener above returns true so
		// the groups cannot be collapsed.
		int groupCount = this.bookmarkAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			this.bookmarkListView.expandGroup(i);
		}
	}

	protected BookDatabase createBookmarkDao() {
		return null;
	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return createBookmarkDao();
	}

	/**
	 * True exactly when the parent header's rearrange button is gone; onClickableCellClicked uses
	 * this to choose between renaming a bookmark and jumping to it.
	 */
	@Override
	public boolean isSelectable() {
		HeaderView headerView = (HeaderView) getParent().findViewById(R.id.header);
		return headerView.isRearrangeButtonGone();
	}

	@Override
	public void onSelectionEmpty() {
		View deleteButton = findViewById(R.id.delete_bookmark_button);
		deleteButton.setEnabled(false);
	}

	@Override
	protected void onDataReady() {
	}

	@Override
	public void onSelectionStarted() {
		View deleteButton = findViewById(R.id.delete_bookmark_button);
		deleteButton.setEnabled(true);
	}

	/**
	 * Clearing happens only from the dialog's positive button; dismissing the dialog leaves the
	 * store untouched.
	 */
	public void onAllDeleteButton(View v) {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BookMarkActivity.this.clearAllBookmarks();
			}
		};
		showConfirmDialog(2131756405, R.string.bookmarks_delete_dialog_content, onClick, true);
	}

	/**
	 * Each cell tag carries a ChildPosition, and an untagged cell is ignored. In group 0, child 2
	 * resets syncing after confirmation and other children do nothing. In group 1, child 0 adds
	 * the current page and every other child is a bookmark.
	 */
	public void onClickableCellClicked(View v) {
		SelectionListAdapter.ChildPosition childPosition = (SelectionListAdapter.ChildPosition) v.getTag();
		if (childPosition == null) {
			return;
		}

		switch (childPosition.getGroupIndex()) {
			case 0:
				if(2 == childPosition.getChildIndex()) {
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BookMarkActivity.this.resetViewerSettings();
						}
					};
					showConfirmDialog(0, R.string.sticky_collection_delete_dialog_content, onClick, true);
				}
			break;
			case 1:
				if (0 != childPosition.getChildIndex()) {
					// For example, a tap on group 1, child 3 fetches that Bookmark; if its page
					// URI is null, nothing happens.
					Bookmark child = (Bookmark) this.bookmarkAdapter.getChild(childPosition.getGroupIndex(), childPosition.getChildIndex());
					String pageUri = child.getPageUri();

					if (pageUri != null) {
						if (isSelectable()) {
							showEditDialog(child.getPageUri(), childPosition.getChildIndex(), child.getName());
						} else {
							returnSelectedPage(child.getPageUri());
						}
					}
				} else {
					// Adding has two guards, checked in order: a bookmark already on this page,
					// then the store's exists check for the book. Either one shows an error and
					// stops.
					boolean hasCollection = this.bookmarkDao.matchPair(this.bookUuid, this.currentPageUri);
					if (hasCollection) {
						showConfirmDialog(R.string.alert_error, R.string.book_marks_already_duplicated, null, false);
					} else {
						boolean hasBookmarks = this.bookmarkDao.exists(this.bookUuid);

						if (hasBookmarks) {
							showConfirmDialog(R.string.alert_error, R.string.book_marks_add_new_sticky_save_first_notify, null, false);
						} else {
							// On a false result nothing is shown and the list is left as it is.
							boolean success = this.bookmarkDao.applyLayout(this.bookUuid, this.currentPageUri, this.currentPageNum, this.totalPageNum, this);
							if (success) {
								List bookmarkList = this.bookmarkDao.queryPairs(this.bookUuid, getString(R.string.back_button_default));

								this.bookmarkAdapter.setRows(bookmarkList);
								this.bookmarkAdapter.clearSelection();
								this.bookmarkAdapter.notifyDataSetChanged();
								this.bookmarkListView.invalidateViews();

								Toast.makeText(this, R.string.book_marks_add_compleated_notify_message, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle intent) {
		super.onCreate(intent);

		setContentView(R.layout.activity_bookmarks);

		// Defaults apply when the launcher omits an extra: the bundle and comic flags default to
		// true and non-DRM defaults to false.
		this.isBundle = getIntent().getBooleanExtra("bundleFlag", true);
		this.isComic = getIntent().getBooleanExtra("comicFlag", true);
		this.isNoneDrm = getIntent().getBooleanExtra("noneDrmFlag", false);
		this.bookUuid = getIntent().getStringExtra("currentUuid");
		this.currentPageUri = getIntent().getStringExtra("currentPageUri");
		this.bookFileName = getIntent().getStringExtra("bookFileName");
		this.currentPageNum = getIntent().getIntExtra("currentPageNum", 0);
		this.totalPageNum = getIntent().getIntExtra("totalPageNum", 0);

		// The store is created here, but rows are loaded only in onResume, so they are re-read
		// each time the activity returns to the foreground.
		initDatabase();
		resizeWindow();
	}

	public void onDeleteButton(View v) {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BookMarkActivity.this.deleteSelectedBookmarks();
			}
		};
		showConfirmDialog(2131756405, R.string.book_marks_delete_dialog_content, onClick, true);
	}

	@Override
	protected void onDestroy() {
		if (this.database != null) {
			this.database.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// applyViewerSettings runs on every pause, so changes to the shared viewer settings, such
		// as those made in resetViewerSettings, are applied whenever the activity leaves the
		// foreground.
		super.onPause();

		if (this.progressTimer != null) {
			this.progressTimer.cancel();
		}

		((ApplicationStatus) getApplication()).applyViewerSettings();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Order matters: loadBookmarks may show the list at once, and then showProgressDialog
		// starts polling only if an update is still running, after which the list is loaded again.
		setupRearrangeButton();
		loadBookmarks();
		showProgressDialog();
	}

	@Override
	protected void onStartupComplete() {
	}

	/**
	 * rowIndex is the child index within group 1 and is passed to setRowName, so only that row
	 * changes without re-querying the store. A null or empty name closes the dialog without
	 * saving.
	 */
	private void showEditDialog(final String pageUri, final int rowIndex, String currentName) {
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText(currentName);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.name_input_text_title));
		builder.setMessage(getString(R.string.name_input_text));
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = input.getText().toString();
				if (EpubTextUtils.isNullOrEmpty(newName)) {
					dialog.dismiss();
				} else {
					BookMarkActivity.this.bookmarkDao.updateFields(BookMarkActivity.this.bookUuid, pageUri, newName);
					BookMarkActivity.this.bookmarkAdapter.setRowName(rowIndex, newName);
					BookMarkActivity.this.bookmarkAdapter.notifyDataSetChanged();
					BookMarkActivity.this.bookmarkListView.invalidateViews();
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Back and search keys close the dialog and are consumed; other keys fall through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					dialog.dismiss();
					return true;

				case KeyEvent.KEYCODE_SEARCH:
					dialog.dismiss();
					return true;

				default:
					break;
				}
				return false;
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

	    // When the field gains focus, the soft keyboard is forced visible for the dialog window.
	    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}

			}
		});

		dialog.show();

		// On large screens the dialog is 95% of the screen width, e.g. 1200 px gives 1140. The
		// dialog's own window attributes are used, with width and height overridden.
		if (isLargeScreen()) {
			int maxWidth = getScreenSize().x;
			WindowManager.LayoutParams alertParams = dialog.getWindow().getAttributes();
			double widthMultiplier = 0.94999999999999996D;
			alertParams.width = (int)(widthMultiplier * maxWidth);
			alertParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

			dialog.getWindow().setAttributes(alertParams);
		}
	}

	/**
	 * Returns at once when no update task is running. Otherwise it shows the progress layout and
	 * disables rearranging until the task ends.
	 */
	private void showProgressDialog() {
		boolean isSyncing = BookInfoUpdateTask.isRunning();
		if (!isSyncing) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("BookMarkActivity.setProgress() : no need to progress dialog");
			}
			return;
		}

		if (KReaderLog.enabled) {
			KReaderLog.debug("BookMarkActivity.setProgress() : show progress dialog");
		}

		findViewById(R.id.download_progress_layout).setVisibility(View.VISIBLE);
		HeaderView headerView = (HeaderView) getParent().findViewById(R.id.header);
		headerView.setRearrangeButtonEnabled(false);

		final Handler uiHandler = new Handler();
		// A daemon timer, so it does not keep the process alive. Its task runs off the UI thread,
		// which is why the Handler created above on the UI thread does the view work.
		this.progressTimer = new Timer(true);
		// poll every 100 ms until the update has finished, then reload the list on the UI thread
		this.progressTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				boolean isSyncing = BookInfoUpdateTask.isRunning();
				if (isSyncing) {
					return;
				}
				// Cancelling this task stops further polls, so the reload below is posted only
				// once.
				cancel();

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						BookMarkActivity.this.findViewById(R.id.download_progress_layout).setVisibility(View.GONE);
						HeaderView headerView = (HeaderView) BookMarkActivity.this.getParent().findViewById(R.id.header);
						headerView.setRearrangeButtonEnabled(true);

						BookMarkActivity.this.loadBookmarks();
					}
				});

			}
		}, 100L, 100L);
	}
}
