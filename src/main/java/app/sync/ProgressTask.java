/*
 * Wraps a single availability check in an AsyncTaskWrapper. onPreExecute shows the dialog,
 * doInBackground performs the check, and onPostExecute closes the dialog before it notifies the
 * callback.
 */
package app.sync;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import app.bookshelf.ui.BookInfoSource;
import app.dialog.WaitDialog;
import app.net.EpubException;

/**
 * Runs book.isAvailable in the background behind a non-cancelable wait dialog, then hands the
 * Boolean result to the callback.
 */
public class ProgressTask extends AsyncTaskWrapper<Void, Void, Boolean>
{
	private Context context;
	private BookInfoSource book;
	private ResultCallback callback;
	private WaitDialog progressDialog;

	public ProgressTask(final Context context, final BookInfoSource book, final ResultCallback callback)
	{
		this.context = context;
		this.book = book;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		return book.isAvailable(context);
	}

	@Override
	protected void onPostExecute(final Boolean completed)
	{
		super.onPostExecute(completed);
		// The dialog is closed before the callback runs; the null and isShowing checks skip
		// dismissal when it was never created or is already gone.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// An EpubException thrown by the callback is swallowed here and propagates no further.
		try {
			callback.onComplete(completed);
		} catch (EpubException e) {
			// do nothing
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		progressDialog = new WaitDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static interface ResultCallback
	{
		void onComplete(Boolean isDataAvailable) throws EpubException;
	}
}
