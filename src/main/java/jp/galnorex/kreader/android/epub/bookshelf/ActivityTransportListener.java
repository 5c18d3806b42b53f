/*
 * Reacts to the end of a bookshelf-set transport for BookshelfSetTransportActivity. It uses three
 * inputs to decide whether to show a dialog or a toast, update the stored auto-sync state, or
 * close the screen: the activity's skipResumeRefresh flag, its AUTOSYNC intent extra, and the
 * autoSync value given at construction. All three callbacks first dismiss the shared progress
 * dialog and clear the application's busy flag. It reads the activity's static currentActivity and
 * setRepository fields, so the activity must have passed its onCreate setup before any callback
 * fires. On completion with the AUTOSYNC extra set and autoSync false, it chains a ReadingSyncTask
 * and closes the screen from that task's callbacks.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.ReadingSyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * TransportListener の標準実装。
 * Activity への接続、 autoSync フラグの保持。
 *
 */
class ActivityTransportListener implements BookshelfSetTransportActivity.TransportListener {

	/**
	 * Screen whose skipResumeRefresh flag, intent extras and resources the callbacks read.
	 */
	private final BookshelfSetTransportActivity activity;
	
	/**
	 * Value given at construction; onComplete weighs it against the AUTOSYNC intent extra to pick
	 * a branch.
	 */
	private final boolean autoSync;
	
	/**
	 * 転送失敗時のハンドラ
	 */
	@Override
	public void onFailed() {

		// dismissProgress uses the static dialog directly, so createProgressDialog must have run
		// before this callback.
		BookshelfSetTransportActivity.dismissProgress();
		((ApplicationStatus) activity.getApplicationContext())
				.setEnabled(false);

		// 手動インポートは、失敗の場合、画面を閉じない
		if (!activity.skipResumeRefresh) {
			// On the normal list screen the screen stays open, and the dialog has no click
			// listener, so OK only closes it.
			AlertDialog alertDialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.message_error_network)
					.setCancelable(false)
					.setPositiveButton(R.string.dialog_ok, null).create();

			alertDialog.show();
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
					activity.getResources().getColor(R.color.dialog_button_cancel));
			return;
		}

		// 自動同期の場合、失敗メッセージと画面閉じる
		AppPreferences.setAutoSyncBookshelfSetState(
				BookshelfSetTransportActivity.currentActivity, false);
		// Reached only on the auto-sync start path, where the stored state is cleared before the
		// toast and the close.
		Toast.makeText(activity, R.string.message_auto_sync_transport_failed,
				Toast.LENGTH_SHORT).show();

		// 画面を閉じる
		((Activity) BookshelfSetTransportActivity.currentActivity).finish();
	}

	/**
	 * 転送時がキャンセルされたときのハンドラ
	 */
	@Override
	public void onCancelled() {
		BookshelfSetTransportActivity.dismissProgress();
		((ApplicationStatus) activity.getApplicationContext())
				.setEnabled(false);

		// 手動インポートは、キャンセルの場合、画面を閉じない
		if (!activity.skipResumeRefresh) {
			return;
		}

		// 自動同期の場合、同期状態を解除して画面を閉じる
		AppPreferences.setAutoSyncBookshelfSetState(
				BookshelfSetTransportActivity.currentActivity, false);

		// 画面を閉じる
		((Activity) BookshelfSetTransportActivity.currentActivity).finish();
	}

	/**
	 * 転送完了時に実行されるハンドラ
	 */
	@Override
	public void onComplete() {

		BookshelfSetTransportActivity.dismissProgress();
		// The book list is flagged for refresh in every branch, since the transport itself has
		// finished.
		MyBookListActivity.markRefreshNeeded();
		((ApplicationStatus) activity.getApplicationContext())
				.setEnabled(false);

		// 自動同期フラグを保持
		boolean autoSync = activity.getIntent().getExtras()
				.getBoolean("AUTOSYNC", false);

		// 手動同期の場合には、自動同期は実行しない
		if (!autoSync) {
			AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
					.setMessage(R.string.message_export_success)
					.setPositiveButton(R.string.dialog_ok,
							new TransportDialogClickListener()).create();
			alertDialog.show();
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
					activity.getResources().getColor(R.color.dialog_button_cancel));
			AppPreferences.clearCurrentBookshelfPage(BookshelfSetTransportActivity.currentActivity);
			// With the AUTOSYNC extra false, the stored auto-sync state is cleared only when the
			// constructor's autoSync was true; the screen stays open until the dialog's listener
			// acts.
			if (this.autoSync){
                /* 自動同期中状態の終了 */
				AppPreferences.setAutoSyncBookshelfSetState(
						BookshelfSetTransportActivity.currentActivity, false);
			}
			return;
		}


		// Reached only when the AUTOSYNC extra is true: with autoSync false the stored state is
		// kept on while a reading sync runs, otherwise the state is cleared and the screen closes
		// at once.
		if (!this.autoSync) {
			/* 自動同期中状態の維持 */
			AppPreferences.setAutoSyncBookshelfSetState(
					BookshelfSetTransportActivity.currentActivity, true);

			ReadingSyncTask resumeTask = new ReadingSyncTask(
					activity,
					BookshelfSetTransportActivity.setRepository.getBookshelfSetId(),
					new ReadingSyncTask.ResultListener() {

						@Override
						public void onResult(ApiResultCode resultCode) {

							// The extra is read again when the result arrives; when set, the
							// auto-sync state is cleared and a failure toast shown before the
							// screen closes.
							boolean autoSync = ActivityTransportListener.this.activity
									.getIntent().getExtras()
									.getBoolean("AUTOSYNC", false);

							// 自動同期の場合、失敗メッセージを表示
							if (autoSync) {
								/* 自動同期中状態の終了 */
								AppPreferences.setAutoSyncBookshelfSetState(
										BookshelfSetTransportActivity.currentActivity, false);
								Toast.makeText(ActivityTransportListener.this.activity, R.string.message_auto_sync_transport_failed,
										Toast.LENGTH_SHORT).show();
							}
							((Activity) BookshelfSetTransportActivity.currentActivity).finish();

						}

						@Override
						public void onIdReceived(Long updateVersion) {

							KReaderLog.warn("BookshelfSetImport updateVersion : " + updateVersion);

							// Stores the received version as both the send and the receive version
							// of the current set, so the two match after this sync.
							BookshelfSetTransportActivity.setRepository.setUpdateSendVersion(
									BookshelfSetTransportActivity.setRepository.getBookshelfSetId(), updateVersion);
							BookshelfSetTransportActivity.setRepository.setUpdateReceiveVersion(
									BookshelfSetTransportActivity.setRepository.getBookshelfSetId(), updateVersion);

							((Activity) BookshelfSetTransportActivity.currentActivity).finish();

						}
					});
			resumeTask.executeSerially(new Void[0]);
		} else {
			/* 自動同期中状態の終了 */
			AppPreferences.setAutoSyncBookshelfSetState(
					BookshelfSetTransportActivity.currentActivity, false);
			// 画面を閉じる
			((Activity) BookshelfSetTransportActivity.currentActivity).finish();
		}
	}

	/**
	 * Static entry that closes the activity held in currentActivity; the dialog and button
	 * arguments are not used.
	 */
	public static void finishOnClick(DialogInterface v, int which) {
		finishActivity(v, which);
	}

	private static void finishActivity(DialogInterface v, int which) {
		((Activity) BookshelfSetTransportActivity.currentActivity).finish();
	}

	/**
	 * コンストラクタ
	 * @param activity 画面
	 * @param autoSync 自動同期かどうか
	 */
	ActivityTransportListener(BookshelfSetTransportActivity activity, boolean autoSync) {
		this.activity = activity;
		this.autoSync = autoSync;
		
	}

}
