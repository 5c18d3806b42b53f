/*
 * Forwards a toast produced by BookListVersionUpTask to
 * BookshelfViewPagerActivity.showStatusToast, together with the activity and shelf action captured
 * at construction.
 */
package app.bookshelf.ui;

import android.widget.Toast;

import app.sync.ShelfLoadTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class DownloadToastListener implements BookListVersionUpTask.ToastListener {

	public final BookshelfViewPagerActivity activity;
	public final ShelfLoadTask.ShelfAction owner;

	public DownloadToastListener(BookshelfViewPagerActivity activity, ShelfLoadTask.ShelfAction owner) {
		this.activity = activity;
		this.owner = owner;
	}

	@Override
	public final void onToast(Toast toast) {
		// This listener does not show the toast itself; showStatusToast decides what happens to
		// it.
		BookshelfViewPagerActivity.showStatusToast(activity, owner, toast);
	}
}
