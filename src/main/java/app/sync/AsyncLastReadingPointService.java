/*
 * Runs the book's reading-stat update from UpdateReadingStat on a background task while a wait
 * dialog that cannot be cancelled is shown. It then records in the book database whether sending
 * succeeded for that book. A static flag lets only one task run at a time. register builds the
 * instance, whose constructor opens a writable database, and starts it with executeSerially.
 * onPreExecute shows the dialog, doInBackground delegates to runRegister, and onPostExecute passes
 * the result to finishRegister. finishRegister writes the history, closes the helper and calls the
 * wrapped callback, which clears the static state.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * Runs UpdateReadingStat off the main thread behind a modal wait dialog, and records whether
 * sending succeeded for the book.
 */
public class AsyncLastReadingPointService extends AsyncTaskWrapper {

	/**
	 * Exactly one of these methods is called per run, from finishRegister, after the database work
	 * is done and the helper is closed.
	 */
	interface ResultCallback {
		public void onSuccess();

		public void onFailure();
	}

	/**
	 * Opened in the constructor and closed in finishRegister on both the success and the failure
	 * path.
	 */
	private final DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Dialog progressDialog;
	private UpdateReadingStat registrar;
	private ResultCallback callback;
	private String bookId;

	private static AsyncLastReadingPointService instance;
	/**
	 * While true, further register calls return at once without starting a task. Only clearRunning
	 * resets it.
	 */
	private static boolean running;

	/**
	 * Opens the writable database right away, so the connection stays open for the whole run. The
	 * same database backs the registrar and the later history writes.
	 */
	private AsyncLastReadingPointService(Context context, String bookId, ResultCallback callback) {
		super();

		this.dbHelper = new DatabaseHelper(context);
		this.database = this.dbHelper.getWritableDatabase();
		this.registrar = new UpdateReadingStat(context, new BookDatabase(this.database), bookId, true);
		this.callback = callback;
		this.progressDialog = new WaitDialog(context);
		this.bookId = bookId;
	}

	/**
	 * Drops the static instance and clears the flag, so the next register call can start a new
	 * task.
	 */
	private static void clearRunning() {
		if (KReaderLog.enabled) {
			KReaderLog.debug("AsyncLastReadingPointRegisterService.finish()");
		}

		instance = null;
		running = false;
	}

	public static void register(final Context context, final String bookId, final LastReadingPointSync.RegisterCallback callback) {
		if (running) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("AsyncLastReadingPointResetService.synchronizedRegister() : already running");
			}
			return;
		}
		
		if (KReaderLog.enabled) {
			KReaderLog.debug("AsyncLastReadingPointResetService.synchronizedRegister() : new task");
		}
		running = true;

		instance = new AsyncLastReadingPointService(context, bookId, new ResultCallback() {

			@Override
			public void onSuccess() {
				callback.onSuccess();
				// Runs after the caller's callback, so a register call made from inside that
				// callback still sees running as true and is ignored.
				clearRunning();
			}

			@Override
			public void onFailure() {
				callback.onFailure();
				clearRunning();
			}
		});
		instance.executeSerially(new Void[0]);
	}

	/**
	 * Maps the update outcome to true or false. Every result code other than the two listed here
	 * counts as failure.
	 */
	protected Boolean runRegister(Void... params) {
		try {
			switch (this.registrar.updateReadingStat()) {
			case SUCCESS:
				return Boolean.TRUE;
			// A missing product counts as success, so the book's failure history is cleared.
			case PRODUCT_NOT_FOUND:
				return Boolean.TRUE;
			default:
				return Boolean.FALSE;
			}
		} catch (EpubException ignored) {
			// An exception is reported as failure and records a send failure for the book.
			return Boolean.FALSE;
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runRegister((Void[]) params);
	}

	/**
	 * The dialog is dismissed before the history write. The helper is closed before the callback
	 * runs, so the callback must not use this instance's database.
	 */
	protected void finishRegister(Boolean result) {
		super.onPostExecute(result);

		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}

		BookDatabase bookDatabase = new BookDatabase(this.database);
		if (result) {
			bookDatabase.deleteSendFailedHistory(this.bookId);
			this.dbHelper.close();
			this.callback.onSuccess();
		} else {
			bookDatabase.recordSendFailure(this.bookId);
			this.dbHelper.close();
			this.callback.onFailure();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		finishRegister((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// With cancelling disabled the user cannot dismiss the dialog. Only finishRegister
		// dismisses it.
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

}
