package jp.galnorex.kreader.android.epub.books;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.dialog.WaitDialog;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.BookEntry;
import app.sync.ProductInfo;
import java.util.HashMap;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import util001.framework.init.AppStrings;

public class BookDetailViewActivity extends KreaderBaseActivity implements
		BookInfoUpdateTask.UpdateCallback {
	/**
	 * Static, so every instance of this screen shares it. onWindowFocusChanged only acts while it
	 * is true and clears it after one pass, whether or not the book turned out to be available.
	 */
	private static boolean isFinishing = false;

	private SQLiteDatabase database;

	private String bookId;

	private BookInfoSource book;

	private BookDatabase bookRepository;

	private OpenRequest pendingOpen;
	private ProductInfo.ProductType accessInfo;

	private boolean isDownloading = false;
	private boolean buttonHidden = false;
	private boolean isDeleting = false;

	/**
	 * Set in onStop only when the whole app has left the foreground. onStart consumes it, so the
	 * book-info refresh runs once per return from the background, not on every restart.
	 */
	private boolean initialized = false;

	@Override
	protected void onStart() {
		super.onStart();

		refreshBookDetail();
		// After returning from the background, re-check the book info unless a delete or hidden state blocks it
		if (initialized && canRefreshBookInfo() && !isDeleting && !buttonHidden) {
			BookInfoUpdateTask.start(getApplicationContext(), bookId,
					this);
		}

		// Reset unconditionally, so a second onStart without another background trip does not
		// refresh again.
		initialized = false;
	}

	private class OpenRequest {
		private final BookInfoSource book;
		private final boolean external;

		OpenRequest(BookInfoSource book, boolean external) {
			this.book = book;
			this.external = external;
		}

		public BookInfoSource getBook() {
			return book;
		}

		public boolean isExternal() {
			return external;
		}

		public void execute() {
			BookOpener opener = new BookOpener(BookDetailViewActivity.this);
			opener.openBookSimple(bookRepository, getBook(), isExternal());
		}
	}

	// Moves the book to every selected shelf and syncs each shelf change
	class ShelfAssignTask extends AsyncTaskWrapper {
		String bookId;
		String shelfIds;
		Dialog progressDialog;

		ShelfAssignTask(String bookId, String shelfIds) {
			super();

			this.bookId = bookId;
			this.shelfIds = shelfIds;
		}

		@Override
		protected void onPreExecute() {
			boolean b = false;
			if (progressDialog != null) {
				b = true;
			}

			if (b) {
				progressDialog.show();
			} else {
				progressDialog = new WaitDialog(
						BookDetailViewActivity.this);
				// Not cancelable, so the user cannot leave the dialog while shelves are being
				// changed.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		protected Void addToShelves(Void... params) {
			// With no shelf ids the task returns before any sync, default-shelf entry or refresh
			// flag.
			if (EpubTextUtils.isNullOrEmpty(shelfIds)) {
				// pendingOpen must be set before this task runs; it is used here and in
				// finishProgress.
				pendingOpen.execute();
				return null;
			}

			int shelfIdCount = shelfIds.split(AppStrings.delimiter).length;
			String[] arrayOfShelf = shelfIds.split(AppStrings.delimiter);
			int j = arrayOfShelf.length;
			for (int i = 0; i < j; i++) {
				String shelfAry = arrayOfShelf[i];
				// A non-numeric id throws here and stops the loop. Shelves earlier in the list
				// stay moved and synced.
				long shelfId = Long.parseLong(shelfAry);

				// The book is looked up again for every shelf. A missing book skips the move, but
				// the shelf sync below still runs.
				if (!EpubTextUtils.isNullOrEmpty(bookId)) {
					BookInfoSource aBook = bookRepository.findBook(bookId);

					if (aBook != null) {
						bookRepository.moveToShelf(
								BookDetailViewActivity.this, aBook, shelfId);
					}
				}

				BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
				log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID,
						shelfAry);
				log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID,
						shelfAry);

				BookshelfSyncController sc = new BookshelfSyncController(
						BookDetailViewActivity.this,
						BookshelfSyncController.BookshelfScreen.DOWNLOAD_BOOKSHELF_SELECT_A,
						BookshelfSyncController.BookshelfAction.BOOKSHELF_SELECT,
						null, log);
				// Only the last shelf triggers a reload
				shelfIdCount -= 1;
				if (shelfIdCount > 0) {
					sc.syncShelf();
				} else {
					sc.syncShelfAndReload();
				}

			}
			insertDefaultShelfEntry();

			MyBookListActivity.markRefreshNeeded();

			return null;
		}

		protected void finishProgress(Void result) {
			pendingOpen.execute();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return addToShelves((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishProgress((Void) result);
		}
	}

	public void onStartReadingButton(View view) {
		if (book.isCompleted()) {
			// Captured so the callbacks open the book as it was at click time, even if
			// onWindowFocusChanged later replaces the field.
			BookInfoSource currentBook = book;

			SubscriptionUtil.confirmEntry(this,
					currentBook.getVersion(), new Handler(),
					new CourseStatusManager.StatusListener() {
						@Override
						public void onResultsUpdated(HashMap statuses) {
							CourseStatusManager manager = new CourseStatusManager();

							if (CourseStatusManager.EntryResult.LOGIN_FAILED == manager
									.firstFailure(statuses)) {
								AppInitializer
										.openLoginActivity(BookDetailViewActivity.this);
							} else if (CourseStatusManager.EntryResult.LOGIN_FAILED == manager
									.firstFailure(statuses)) {
								MyBookListActivity.markRefreshNeeded();
								finish();
							}
						}

						@Override
						public void onStatesUpdated(HashMap states) {
							loadBookAsync(currentBook, bookRepository, true);
						}
					});
		} else {
			loadBookAsync(book, bookRepository, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		boolean inForeground = LoginPrompts.isAppInForeground(this);

		if (!inForeground) {
			initialized = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!hasFocus) {
			return;
		}

		KReaderLog.warn("BookDetailViewActivity isReload : " + isFinishing);

		if (!isFinishing) {
			return;
		}

		KReaderLog.warn("BookDetailViewActivity isReload");

		// Re-read by version so the availability check uses the stored state, not the copy held
		// since the screen opened.
		BookInfoSource currentBook = bookRepository.getBook(book
				.getVersion());
		book = currentBook;
		boolean downloaded = currentBook.isAvailable(this);

		if (!downloaded) {
			isFinishing = false;
		} else {
			KReaderLog
					.warn("BookDetailViewActivity currentBook.isDownloaded");

			updateCurrentBook(bookId);
			hideDetailViews();
			updateStorageButtons(1);
			updateButtonState(1);
			updateDownloadButtons();
			showDownloadButtons();
			showSize();
			updateSection(bookId, true);
			isFinishing = false;
		}

	}

	@Override
	public void onDownloadCancel(String bookId) {
		// Cancel events for other books are ignored.
		if (bookId.equals(this.bookId)) {
			hideUnusedViews();
		}
	}

	public boolean isPackageInstalled(String uri) {
		boolean r = false;
		// A package counts as installed only if it has a launch intent.
		Intent i = getPackageManager().getLaunchIntentForPackage(uri);

		if (i == null) {
			r = false;
		} else {
			r = true;
		}

		return r;
	}

	@Override
	public void showBookmarkList() {
	}

	@Override
	public void onDownloadFailedForMaintenance(String bookId, BookEntry info) {
		super.onDownloadFailedForMaintenance(bookId, info);

		// The base handler has already run, even when info is null.
		if (info == null) {
			return;
		}

		if (bookId.equals(this.bookId)) {
			ProductInfo.ProductType productType = accessInfo;

			if (productType == info.getProductType()) {
				hideDetailViews();
				updateStorageButtons(0);
				updateButtonState(0);
				showOpenButtons();
			}
		}

		// This is checked separately from the screen's own id, so the section update depends on
		// the id carried in info.
		if (bookId.equals(info.getId())) {
			ProductInfo.ProductType productType = accessInfo;
			ProductInfo.ProductType infoProductType = info.getProductType();

			if (productType == infoProductType) {
				updateSection(bookId, false);
			}
		}
	}

	@Override
	public void showReadingPointPage() {
		refreshBookDetail();
	}
}
