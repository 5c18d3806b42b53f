/*
 * Sends one book's last reading position to the server on a background task while a non-cancelable
 * wait dialog is shown, then records the outcome per book in the local database. startRegister is
 * the only way to build a task. The static running and instance fields allow one task at a time,
 * and the wrapped callback clears them after the caller's callback has run. doInBackground calls
 * UpdateReadingStat, and onPostExecute routes the Boolean to onRegisterResult.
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
 * 前回読了位置情報の API 送信処理を表すクラスです。
 */
public class LastReadingPointSync extends AsyncTaskWrapper<Void, Void, Boolean>
{

	/** 非同期タスクインスタンスです */
	private static LastReadingPointSync instance = null;

	/** 実行中フラグです */
	private static boolean running = false;

	/** DB ヘルパーです */
	private final DatabaseHelper helper;

	/** DB オブジェクトです */
	private SQLiteDatabase database;

	/** 送信成功時・送信失敗時のコールバックです */
	private final RegisterCallback callback;

	/** 実際の登録処理を行う Task です */
	private final UpdateReadingStat registerTask;

	/** 処理中を表示するプログレスダイアログです */
	private Dialog progressDialog;

	/** 書籍IDです。 */
	private String bookId;

	/**
	 * コンストラクタです。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param bookId
	 *            書籍のID
	 * @param callback
	 *            送信成功時・送信失敗時のコールバック
	 */
	private LastReadingPointSync(Context context, String bookId, RegisterCallback callback) {
		// Opens a writable database that stays open until onRegisterResult closes the helper.
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
		registerTask = new UpdateReadingStat(context, new BookDatabase(database), bookId, false);
		this.callback = callback;
		this.progressDialog = new WaitDialog(context);
		this.bookId = bookId;
	}

	/**
	 * 実行中フラグをクリアします。
	 */
	private static void clearRunningState()
	{
		if (KReaderLog.enabled)
		{
			KReaderLog.debug("AsyncLastReadingPointRegisterService.finish()");
		}
		instance = null;
		running = false;
	}

	/**
	 * 前回読了位置情報登録処理の実行を要求します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param bookId
	 *            書籍のID
	 * @param callback
	 *            登録処理成功・失敗時のコールバック
	 */
	public static void startRegister(final Context context, final String bookId,
			final RegisterCallback callback) {
		// A request made while a task runs is dropped, and neither of its callbacks is called.
		if (running)
		{
			if (KReaderLog.enabled)
			{
				KReaderLog
						.debug("AsyncLastReadingPointRegisterService.synchronizedRegister() : already running");
			}
			return;
		}

		if (KReaderLog.enabled)
		{
			KReaderLog.debug("AsyncLastReadingPointRegisterService.synchronizedRegister() : new task");
		}
		running = true;
		instance = new LastReadingPointSync(context, bookId, new RegisterCallback() {

			@Override
			public void onFailure()
			{
				// The caller's callback runs first, so the running flag is still set during it,
				// and a startRegister call made from inside it is dropped.
				callback.onFailure();
				clearRunningState();
			}

			@Override
			public void onSuccess()
			{
				callback.onSuccess();
				clearRunningState();
			}
		});
		instance.executeSerially();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		return registerInBackground(params);
	}

	protected Boolean registerInBackground(Void... params)
	{
		try {
			// Only SUCCESS maps to true; any other result code or an EpubException gives false.
			boolean result = (ApiResultCode.SUCCESS == registerTask.updateReadingStat());
			return Boolean.valueOf(result);
		} catch (EpubException e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * タスク実行後に呼び出されます。
	 * 
	 * @param result
	 *            前回読了位置情報登録処理結果。<br>
	 *            true : 成功 / false : 失敗
	 */
	protected void onRegisterResult(Boolean result) {
		super.onPostExecute(result);

		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		// The failure record or history deletion and then the callback all run before
		// helper.close, so the database is still open while they execute.
		BookDatabase bookDatabase = new BookDatabase(database);

		// Failures are recorded per book, and a later success deletes that book's failure history.
		if (!result.booleanValue()) { // 送信失敗時には出力しておく
			bookDatabase.recordSendFailure(bookId);
			this.callback.onFailure();
		} else { // 送信成功時には前回の失敗履歴を削除しておく
			bookDatabase.deleteSendFailedHistory(bookId);
			this.callback.onSuccess();
		}
		helper.close();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		this.onRegisterResult(result);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static interface RegisterCallback
	{

		void onFailure();

		void onSuccess();
	}
}
