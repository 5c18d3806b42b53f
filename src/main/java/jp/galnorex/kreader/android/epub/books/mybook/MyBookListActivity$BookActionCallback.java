package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import app.bookshelf.ui.BookInfoSource;

class MyBookListActivity$BookActionCallback implements BookVersionLoader.Listener {
	final MyBookListActivity activity;
	final BookInfoSource book;
	
	MyBookListActivity$BookActionCallback(MyBookListActivity activity, BookInfoSource book) {
		this.activity = activity;
		this.book = book;
	}

	/**
	 * An available book opens at once; otherwise offline gets a short toast and online asks for
	 * confirmation before OpenAfterLoginCallback runs.
	 */
	@Override
	public void onLoaded() {
		boolean ready = book.isAvailable(activity.hostActivity);
		if (ready) {
			activity.openBook(book);
			return;
		}
		boolean available = NetworkUtils.isNetworkAvailable(activity.hostActivity);
		if (!available) {
			Toast.makeText(activity.hostActivity, 2131755648, Toast.LENGTH_SHORT).show();
			return;
		}
		NetworkUtils.ActionCallback cb = new MyBookListActivity$BookActionCallback$OpenAfterLoginCallback(this);
		NetworkUtils.showConfirmDialog(activity, activity.canHandleAction(book), cb);
	}
}
