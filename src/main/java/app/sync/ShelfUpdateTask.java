/*
 * Runs as an async task that keeps only those items that are not ShelfBook instances and whose
 * file is available, then totals their file size. Before the work starts, onPreExecute shows a
 * non-cancelable wait dialog. doInBackground then filters the items through syncInBackground on
 * the worker side. Finally, onPostExecute passes the size string to finishSync, which dismisses
 * the dialog and hands the filtered list and the size to the listener.
 */
package app.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.dialog.WaitDialog;
import app.license.FileSizeUtils;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class ShelfUpdateTask extends AsyncTaskWrapper {

	private final Context context;
	/**
	 * Raw list whose elements are cast to BookInfoSource. Any other element type fails with
	 * ClassCastException in the background step.
	 */
	private final List items;
	private WaitDialog progressDialog;
	/**
	 * Filled during the background step and read in finishSync. It is never cleared, so each run
	 * appends to it.
	 */
	private List syncedItems = new ArrayList();
	private final ResultListener listener;

	public ShelfUpdateTask(Context context, List items, ResultListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}
	
	protected String syncInBackground(Void... params) {
		for (Object itemO: items) {
			BookInfoSource item = (BookInfoSource) itemO;
			// 本棚にあるファイル以外を対象
			if (!(item instanceof ShelfBook)) {
				// ファイルの存在を判定
				if (item.isAvailable(context)) {
					syncedItems.add(item);
				}
			}
		}

		// The size is computed only over the filtered items, and the resulting string goes
		// unchanged to the listener.
		return FileSizeUtils.totalSize(context, syncedItems);
	}

	protected void finishSync(String totalFileSize) {
		super.onPostExecute(totalFileSize);

		// If the dialog was never created or is already hidden, the listener is still called, just
		// without a dismiss.
		if (progressDialog == null || !progressDialog.isShowing()) {
			listener.onSyncFinished(syncedItems, totalFileSize);
			return;
		}
		this.progressDialog.dismiss();

		listener.onSyncFinished(syncedItems, totalFileSize);
	}

	/* (非 Javadoc)
	 * @see jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper#doInBackground(java.lang.Object[])
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return syncInBackground();
	}

	/* (非 Javadoc)
	 * @see jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		finishSync((String)result);
	}

	/* (非 Javadoc)
	 * @see jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new WaitDialog(context);
		// The dialog cannot be cancelled, so it stays up until finishSync dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
    /************************************************************************
     ** 
     ** 内部クラス定義
     ** 
     ***********************************************************************/
	public static interface ResultListener {
		/**
		 * units is the filtered list of available non-shelf items, and totalFileSize is their
		 * combined size string.
		 */
		void onSyncFinished(List units, String totalFileSize);
	}
}
