/*
 * Decides in the background whether one book should be flagged, and passes the answer as a boolean
 * to a callback. doInBackground hands off to runCheck, and its result reaches notifyResult through
 * onPostExecute. notifyResult runs the superclass post-execute step and then calls the callback.
 */
package app.sync;

import android.content.Context;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;

public class BookCheckTask extends AsyncTaskWrapper {

	private final Context context;

	private final BookInfoSource book;

	private final BooleanCallback callback;

	private boolean succeeded = false;

	public interface BooleanCallback {
		void onResult(boolean result);
	}

	public BookCheckTask(Context context, BookInfoSource info, BooleanCallback listener) {
		this.context = context;
		this.book = info;
		this.callback = listener;
	}

	/**
	 * Shelf books and expired books are excluded, so runCheck reports false for them without any
	 * download or availability check.
	 */
	private boolean isExcluded(BookInfoSource info) {
		if (info instanceof ShelfBook) {
			return true;
		}
		if (info.isExpired()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the book is not excluded, no download is active for its version and
	 * product type, and isAvailable returns false; every other path leaves the field at its
	 * initial false.
	 */
	protected Boolean runCheck(Void... params) {
		if (!isExcluded(this.book)) {
			// Locked books are looked up as sample products and unlocked ones as normal books, so
			// the active-download check matches the kind of product being fetched.
			ProductInfo.ProductType type;
			if (this.book.isLocked()) {
				type = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
			} else {
				type = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
			}
			if (BookDownloadManager.isDownloadActive(this.book.getVersion(), type)) {
			} else {
				if (this.book.isAvailable(this.context)) {
				} else {
					this.succeeded = true;
				}
			}
		}
		return Boolean.valueOf(this.succeeded);
	}

	protected Object doInBackground(Object[] objects) {
		return runCheck((Void[]) objects);
	}

	protected void onPostExecute(Object result) {
		notifyResult((Boolean) result);
	}

	protected void notifyResult(Boolean result) {
		super.onPostExecute(result);
		this.callback.onResult(result.booleanValue());
	}
}
