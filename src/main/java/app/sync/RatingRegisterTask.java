/*
 * Sends one book rating to the server in the background while a non-cancelable wait dialog is
 * shown, and records the outcome in a local failed-ratings table. register starts a task only when
 * none is running; the task opens the database, submits the grade through GradeUpdateRequest, then
 * on the result removes or adds the book's failed entry, closes the database, dismisses the dialog
 * and clears the running state.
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

public class RatingRegisterTask extends AsyncTaskWrapper<Void, Void, Boolean> {

	private final DatabaseHelper database;
	private RatingDao dao;
	private String bookId;

	private Dialog dialog;

	private final GradeUpdateRequest submitter;

	private static RatingRegisterTask instance;

	/**
	 * Set by register and cleared in reset after a result is handled; while true, new register
	 * calls are dropped, not queued.
	 */
	private static boolean running = false;

	private RatingRegisterTask(final String productId, final int grade, final Context context) {
		database = new DatabaseHelper(context);
		SQLiteDatabase db = database.getWritableDatabase();
		dao = new RatingDao(db);

		this.bookId = productId;
		submitter = new GradeUpdateRequest(productId, grade, context);
		this.dialog = new WaitDialog(context);
	}

	/**
	 * 評価更新の開始. APIコールは即時、実行される
	 * 評価更新APIは同時に一つしか動かさない. 例えばAPI通信中にBがこられば、Bは無視する
	 */
	public static void register(Context context, String productId, int grade) {
		if (running) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("AsyncRatingRegisterService.synchronizedRegister() : already running");
			}
			return;
		}
		if (KReaderLog.enabled) {
			KReaderLog.debug("AsyncRatingRegisterService.synchronizedRegister() : new task");
		}
		running = true;
		instance = new RatingRegisterTask(productId, grade, context);
		instance.executeSerially(new Void[0]);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return registerInBackground(params);
	}

	protected Boolean registerInBackground(Void... params) {
		try {
			boolean success;
			ApiResultCode result = submitter.submitGrade();
			// Any code other than SUCCESS, and any EpubException, counts as a failure.
			if (result == ApiResultCode.SUCCESS) {
				success = true;
			} else {
				success = false;
			}
			return success;
		} catch (EpubException e) {
			return false;
		}
	}

	protected void onRegisterResult(Boolean success) {
		super.onPostExecute(success);
		// The failed list holds at most one entry per book: success removes it if present, failure
		// adds it only if absent.
		if (success) {
			// 성공 시 失敗リストには存在しない
			if (dao.hasFailedRating(bookId)) {
				dao.deleteFailed(bookId);
			}
		} else {
			if (!dao.hasFailedRating(bookId)) {
				dao.insertFailed(bookId);
			}
		}
		database.close();
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		reset();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Closes the database opened in the constructor.
		database.close();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onRegisterResult(result);
	}

	private static void reset() {
		if (KReaderLog.enabled) {
			KReaderLog.debug("AsyncRatingRegisterService.finish()");
		}
		instance = null;
		running = false;
	}
}
