/*
 * Sorts a list of book entries on a background thread while a wait dialog that cannot be cancelled
 * is shown. onPreExecute opens the dialog, collectItems fills selected and unfinished and sets
 * changed, and finishTask closes the dialog and hands all three to the callback.
 */
package app.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class ItemSelectionTask extends AsyncTaskWrapper {
	public interface ResultCallback {
		void onFinished(List selected, List unfinished, boolean changed);
	}

	private final Context context;
	private final List items;
	private final ResultCallback callback;
	private final List unfinished = new ArrayList();
	private boolean changed = false;
	private final List selected = new ArrayList();
	private WaitDialog progressDialog;

	public ItemSelectionTask(Context context, List items, ResultCallback callback) {
		this.context = context;
		this.items = items;
		this.callback = callback;
	}

	private void collectItems() {
		AppPreferences.LoginStatus status = AppPreferences.getLoginStatus(context);
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			BookInfoSource info = (BookInfoSource) iter.next();

			// Shelf books never reach any output list.
			if (info instanceof ShelfBook) continue;
			// skip items whose volume type does not match the single logged-in account
			if (status == AppPreferences.LoginStatus.BW_LOGIN_ONLY && info.getVolume() == 2) continue;
			if (status == AppPreferences.LoginStatus.NICO_LOGIN_ONLY && info.getVolume() == 1) continue;
			// Entries that are available in this context and are not samples are dropped; samples
			// stay even when available.
			if (info.isAvailable(context) && info.isSample() == false) continue;
			// Every kept entry goes into selected. For example, a sample with volume 1 under
			// BW_LOGIN_ONLY is kept; if isSelected is false it also goes into unfinished, and a
			// selected one instead sets changed to true.
			selected.add(info);
			if (info.isSelected()) {
				changed = true;
			} else{
				unfinished.add(info);
			}
		}
	}

	protected Boolean runInBackground(Void... params) {
		collectItems();
		return false;
	}

	protected void finishTask(Boolean result) {
		super.onPostExecute(result);
		// The dialog is closed before the callback runs, and only if onPreExecute created it and
		// it is still on screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		callback.onFinished(selected, unfinished, changed);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishTask((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new WaitDialog(context);
		progressDialog.setCancelable(false); // キャンセル不可
		progressDialog.show();
	}

}
