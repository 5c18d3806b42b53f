/*
 * Deletes incomplete book files in the background behind a non-cancelable wait dialog, then
 * notifies a listener. When a book and a bookshelf store are both supplied, the book's runSync
 * step runs first; the short constructor passes null for both, so only the file cleanup runs. The
 * listener is called without a null check, so it must be non-null.
 */
package app.sync;

import android.content.Context;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;

public class FileDeleteTask
		extends
		AsyncTaskWrapper<Void, Void, Void> {

	private final Context context;
	private BookshelfStore2 dataStore;
	private BookInfoSource book;
	private String[] filePaths;
	private final FileDeleteListener listener;
	private WaitDialog progressDialog;

	public interface FileDeleteListener {
		void onDeleteComplete();
	}

	public FileDeleteTask(Context context, String[] filePaths, BookInfoSource book, BookshelfStore2 dataStore, FileDeleteListener listener) {
		this.context = context;
		this.filePaths = filePaths;
		this.book = book;
		this.dataStore = dataStore;
		this.listener = listener;
	}
	
	public FileDeleteTask(Context context, String[] filePaths, FileDeleteListener listener) {
		this(context, filePaths, null, null, listener);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new WaitDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (book != null && dataStore != null) {
			book.runSync(context, dataStore);
		}

		EpubDownloadHelper.cleanupIncompleteBooks(context, filePaths);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The listener is notified whether or not the dialog is still showing; only the dismissal
		// depends on it.
		if (progressDialog == null || !progressDialog.isShowing()) {
			listener.onDeleteComplete();
			return;
		}
		progressDialog.dismiss();
		listener.onDeleteComplete();
	}
}
