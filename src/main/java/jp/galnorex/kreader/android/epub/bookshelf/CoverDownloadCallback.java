/*
 * Turns a cover (skin) download's events into UI. onStart opens a progress dialog fed by a
 * ProgressDialogListener registered under the skin ID. Each finishing event closes that dialog,
 * reports the skin ID on completion or null otherwise to the item callback, and clears the enabled
 * flag and trial mode. The static handlers are reached through the small listener classes and let
 * dialog buttons and the back key reset or cancel downloads using only the downloader.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.db.SkinDao2;
import app.sync.BookDownloader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DownloadError;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;

class CoverDownloadCallback extends BookDownloader.DownloadListener {
	final CoverSelectFragment fragment;
	final BookshelfBaseActivity.ItemCallback itemCallback;
	final ApplicationStatus status;
	final SkinDao2.SkinDetail detail;
	final BookDownloader downloader;
	/**
	 * Set only while a dialog from showProgress is live; ProgressDialogListener reads it directly
	 * and skips updates while it is null.
	 */
	ProgressDialog progressDialog = null;

	CoverDownloadCallback(CoverSelectFragment fragment, BookshelfBaseActivity.ItemCallback itemCallback, ApplicationStatus status, SkinDao2.SkinDetail detail, BookDownloader downloader) {
		this.fragment = fragment;
		this.itemCallback = itemCallback;
		this.status = status;
		this.detail = detail;
		this.downloader = downloader;
	}

	/**
	 * Can run more than once: the check skips a dialog already closed, and clearing the field lets
	 * a later onStart build a new one.
	 */
	private void dismissProgress() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;
	}

	public static void onCancelClick(BookDownloader downloader, DialogInterface dialog, int which) {
		cancelTask(downloader, dialog, which);
	}

	public static boolean onBackKey(BookDownloader downloader, DialogInterface dialog, int keyCode, KeyEvent event) {
		return handleBackKey(downloader, dialog, keyCode, event);
	}

	public static void onCloseClick(BookDownloader downloader, DialogInterface dialog, int which) {
		closeTask(downloader, dialog, which);
	}

	private static void cancelTask(BookDownloader downloader, DialogInterface dialog, int which) {
		downloader.getListener().onReset();
	}

	/**
	 * Cancels only on the back key's release, so one press cancels once, yet returns true for
	 * every key so the dialog never handles keys itself.
	 */
	private static boolean handleBackKey(BookDownloader downloader, DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			BookDownloadManager.cancelAllDownloads(downloader.getActivity());
		}
		return true;
	}

	private static void closeTask(BookDownloader downloader, DialogInterface dialog, int which) {
		BookDownloadManager.cancelAllDownloads(downloader.getActivity());
	}

	private void showProgress() {
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this.downloader.getActivity(), 2131820860);
			this.progressDialog.setMessage(this.downloader.getActivity().getString(R.string.processing));
			this.progressDialog.setIndeterminate(false);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(1);
			this.progressDialog.setOnKeyListener(new BackKeyListener(this.downloader));
			this.progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.downloader.getActivity().getString(R.string.cancel), new CloseClickListener(this.downloader));
			this.progressDialog.show();
			// The maximum of 1 stands until onMaxChanged reports a positive value; the button
			// colour follows show() because AlertDialog.getButton has no button before the dialog
			// is created.
			this.progressDialog.setMax(1);
			this.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(this.downloader.getActivity().getResources().getColor(R.color.dialog_comment_submit));
			BookDownloadManager.addProgressListener(this.detail.skinId, new ProgressDialogListener(this));
		}
	}

	@Override
	public void onCancel() {
		this.dismissProgress();
		// A null result means nothing is opened; only onComplete passes the skin ID.
		this.itemCallback.onResult((String) null);
		((ApplicationStatus) this.fragment.getActivity().getApplication()).setEnabled(false);
		this.status.setTrialMode(false);
	}

	@Override
	public void onComplete() {
		this.dismissProgress();
		this.itemCallback.onResult(this.detail.skinId);
		((ApplicationStatus) this.fragment.getActivity().getApplication()).setEnabled(false);
		this.status.setTrialMode(false);
	}

	@Override
	public void onError() {
		this.dismissProgress();
		this.itemCallback.onResult((String) null);
		((ApplicationStatus) this.fragment.getActivity().getApplication()).setEnabled(false);
		this.status.setTrialMode(false);
	}

	@Override
	public void onStatus(DownloadError error) {
		// Shared failure cleanup runs first, so the dialog closes and trial mode is cleared even
		// when the fragment is detached and no message follows.
		this.onError();
		Context context = this.fragment.getContext();
		if (context == null) {
			return;
		}

		// Authentication failure turns the enabled flag back on through the status object and
		// shows the login message instead of an error dialog.
		if (error == DownloadError.AUTH_FAILED) {
			this.status.setEnabled(true);
			LoginDialogUtil.showMessageDialog(context, null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (error == DownloadError.MEMORY_NOT_ENOUGH) {
			builder.setTitle(2131756064);
		}
		builder.setMessage(error.getMessage(context.getResources(), null));
		builder.setPositiveButton(R.string.msg_sign_up, new CancelClickListener(this.downloader));
		// Not cancelable, so the button, which resets the downloader's listener, is the only way
		// out.
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public void onProgress() {
		this.dismissProgress();
		this.itemCallback.onResult((String) null);
		((ApplicationStatus) this.fragment.getActivity().getApplication()).setEnabled(false);
		this.status.setTrialMode(false);
	}

	@Override
	public void onStart() {
		this.showProgress();
	}
}
