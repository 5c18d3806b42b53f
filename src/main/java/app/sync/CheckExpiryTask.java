/*
 * Decides whether a book past its deletion date should be hidden, judged against server time.
 * refreshIfExpired does the work and can also be called directly. As a task, onPreExecute shows a
 * non-cancelable wait dialog, doInBackground runs the check, and onPostExecute dismisses the
 * dialog and calls the listener: onSuccess when the book was found expired and hidden, onFailure
 * when it was not.
 */
package app.sync;

import android.content.Context;
import android.text.format.Time;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class CheckExpiryTask extends AsyncTaskWrapper<Void, Void, Boolean> {

	private Context          context;
	private BookInfoSource   book;
	private BookshelfStore2  store;
	private WaitDialog       progressDialog;
	private Callback         listener;

	public interface Callback {
		public void onSuccess();
		public void onFailure();
	}

	public CheckExpiryTask(BookInfoSource book, BookshelfStore2 store, Context context, Callback listener) {
		this.book     = book;
		this.store    = store;
		this.context  = context;
		this.listener = listener;
	}

	public static boolean refreshIfExpired(Context context, BookInfoSource book,
	                                       BookshelfStore2 store) {

		// Books without a deletion date never expire, so no time request is made.
		if (null == book.getDeletedDate()) return false;

		/*
		 * Check expiration.
		 *
		 * - Ask server about current time.
		 * - When current time is later than expiration date, mark the book item as hidden.
		 *
		 * 期限切れ判定
		 * 1.サーバーに現在日時問い合わせる
		 * 2.現在日時が期限以降なら本棚Itemを非表示にする
		 */
		// 現在日時をAPIにより取得する
		Time currentTime = new Time(Time.TIMEZONE_UTC);
		try {
			// Server time is preferred over the device clock; only an EpubException falls back to
			// the device's current time.
			currentTime = SystemTimeRequest.getSystemTime(context);
		} catch (EpubException ex) {
			// 取得に失敗したときは端末時刻を使う
			currentTime.setToNow();
		}

		long expiration = book.getDeletedDate().getTime();
		long now = currentTime.toMillis(true);
		// An expiration equal to now is not yet expired: with both at 1000 ms the method returns
		// false, while a now of 1001 ms hides the item.
		if (expiration >= now) return false;
		// The item is hidden by its version in the store, and true reports that change.
		store.setHidden(book.getVersion(), true);

		return true;
	}


	protected Boolean checkInBackground(Void... params) {	
		return refreshIfExpired(context, book, store);
	}

	protected void finishCheck(Boolean isExpired)	{		
		super.onPostExecute(isExpired);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if(!isExpired){
			listener.onFailure();
		}else{
			listener.onSuccess();
		}

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return checkInBackground(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finishCheck(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new WaitDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
