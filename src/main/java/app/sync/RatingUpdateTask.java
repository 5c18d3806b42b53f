/*
 * Runs one bookshelf fetch through BookshelfSyncRequest2 as a background task, backed by a
 * writable database and a RatingDao, and reports the ApiResultCode through a callback. startUpdate
 * allows one task at a time through the static running flag: a call made while a task runs reports
 * success at once without starting another. The wrapper callback clears the flags after forwarding
 * the result, so a later call can start a new task. Unless silent, a non-cancelable WaitDialog
 * shows from onPreExecute until handleResult dismisses it.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;
import app.db.RatingDao;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class RatingUpdateTask extends AsyncTaskWrapper<Void, Void, Boolean> {

	/**
	 * Keeps the running task referenced until clearRunning.
	 */
	private static RatingUpdateTask instance = null;

	private static boolean running = false;

	private Context context;

	private RatingDao store;

	private SQLiteDatabase db;

	private BookshelfSyncRequest2 repository;

	private RatingUpdateCallback callback;

	private boolean silent;

	private Dialog progressDialog;

	public interface RatingUpdateCallback {

		void onSuccess();

		void onFailure(ApiResultCode result);

	}

	/**
	 * Opens the database here; handleResult closes it. The dialog exists only when not silent, so
	 * every later use first checks silent.
	 */
	private RatingUpdateTask(final Context context, boolean silent,
			final RatingUpdateCallback callback) {

		this.context = context;
		db = new DatabaseHelper(context).getWritableDatabase();
		this.callback = callback;

		this.store = new RatingDao(db);
		this.repository = new BookshelfSyncRequest2(this.store, context);
		this.silent = silent;
		if (silent) {
			return;
		}
		this.progressDialog = new WaitDialog(context);
	}

	private static void clearRunning() {
		if (KReaderLog.enabled) {
			KReaderLog.debug("AsyncRatingUpdateGroupService.finish()");
		}

		instance = null;
		running = false;
	}

	/**
	 * Code of the last fetch, NETWORK_ERROR when the fetch threw; it is passed to onFailure.
	 */
	private ApiResultCode result = null;

	/**
	 * callback must not be null, since both paths call it.
	 */
	public static void startUpdate(final Context context, boolean silent,
			final RatingUpdateCallback callback) {
		if (RatingUpdateTask.running) {
			if (KReaderLog.enabled) {
				KReaderLog
						.debug("AsyncRatingUpdateGroupService.synchronizedUpdate() : already running");
			}
			callback.onSuccess();
			return;
		}

		if (KReaderLog.enabled) {
			KReaderLog
					.debug("AsyncRatingUpdateGroupService.synchronizedUpdate() : new task");
		}

		RatingUpdateTask.running = true;
		instance = new RatingUpdateTask(context, silent,
				new RatingUpdateCallback() {
					@Override
					public void onSuccess() {
						callback.onSuccess();
						RatingUpdateTask.clearRunning();
					}

					@Override
					public void onFailure(ApiResultCode result) {
						callback.onFailure(result);
						RatingUpdateTask.clearRunning();
					}
				});

		instance.executeSerially(new Void[0]);
	}

	/**
	 * SUCCESS maps to true; any other code maps to false, with the code kept in result for
	 * onFailure.
	 */
	protected Boolean runUpdate(Void... params) {
		try {
			this.result = repository.fetchBookshelfPage();
			switch (this.result) {
			case SUCCESS:
				return true;
			default:
				return false;
			}
		} catch (EpubException e) {
			this.result = ApiResultCode.NETWORK_ERROR;
			return false;
		}
	}

	@Override
	protected Boolean doInBackground(Void[] params) {
		return runUpdate(params);
	}

	/**
	 * The database closes before the callbacks run, so they cannot use this task's connection; the
	 * dialog is dismissed after them and any dismissal error is ignored.
	 */
	protected void handleResult(Boolean result) {
		super.onPostExecute(result);
		db.close();

		if (result) {
			callback.onSuccess();
		} else {
			callback.onFailure(this.result);
		}

		if (silent) {
			return;
		}

		if (this.progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e1) {
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (silent) {
			return;
		}
		// Not cancelable, so the dialog stays up until handleResult dismisses it.
		this.progressDialog.setCancelable(false);
		if (this.progressDialog.isShowing()) {
			return;
		}

		try {
			progressDialog.show();
		} catch (Exception ignore) {
		}
	}

}
