/*
 * Holds the six arguments of a shelf-dialog call so the call can be run later through the Runnable
 * interface. Its run method passes every stored value, in constructor order, to
 * BookshelfViewPagerActivity.showShelfDialog.
 */
package app.bookshelf.ui;

import android.app.Activity;

import app.sync.BookDownloader;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

public final class BookshelfRunnable implements Runnable {

	public final String path;
	public final boolean overwrite;
	public final boolean silent;
	public final FontStorageType storage;
	public final BookDownloader.DownloadListener callback;
	public final Activity activity;

	public BookshelfRunnable(String path, boolean overwrite, boolean silent, FontStorageType storage, BookDownloader.DownloadListener callback, Activity activity) {
		this.path = path;
		this.overwrite = overwrite;
		this.silent = silent;
		this.storage = storage;
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Nothing is checked here, so null fields reach showShelfDialog exactly as they were
		// given.
		BookshelfViewPagerActivity.showShelfDialog(path,overwrite,silent,storage,callback,activity);
	}
}
