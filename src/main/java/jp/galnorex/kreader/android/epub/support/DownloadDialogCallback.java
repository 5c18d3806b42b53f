/*
 * Drives the progress UI for a font download run by a BookDownloader, on the path that first
 * fetches the font info. onStart shows one horizontal progress dialog and registers a
 * DownloadProgressListener for every value in the font map. Those listeners add into this object's
 * progress and maxProgress fields. onComplete checks the fonts with FontDownloader.isFontReady and
 * only then shows the installed message, whose OK goes to ResetFontReDownloadListener. The cancel
 * button and a released back key cancel all downloads. An error status shows an alert whose OK
 * resets the downloader's listener.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import app.sync.BookDownloader;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;

class DownloadDialogCallback extends BookDownloader.DownloadListener {
	final FontDownloader fontDownloader;
	final Activity activity;
	final FontDownloader.FontDownloadCallback callback;
	final BookDownloader bookDownloader;
	/**
	 * Raw map; each value is cast to String and used as a download key when the progress listeners
	 * are registered.
	 */
	final Map fontMap;
	/**
	 * Null until onStart. dismissProgress sets it back to null, so a later onStart builds a fresh
	 * dialog.
	 */
	ProgressDialog progressDialog;
	/**
	 * Sum of the first positive maximum that each font reports. DownloadProgressListener adds to
	 * it while holding a lock on bookDownloader.
	 */
	int maxProgress;
	/**
	 * Sum of per-font progress deltas. DownloadProgressListener pushes it to the dialog after each
	 * change.
	 */
	int progress;

	DownloadDialogCallback(
			FontDownloader fontDownloader,
			Activity activity,
			FontDownloader.FontDownloadCallback callback,
			BookDownloader bookDownloader,
			Map fontMap
	) {
		this.progressDialog = null;
		this.maxProgress = 0;
		this.progress = 0;
		this.fontDownloader = fontDownloader;
		this.activity = activity;
		this.callback = callback;
		this.bookDownloader = bookDownloader;
		this.fontMap = fontMap;
	}

	@Override
	public void onReset() {
		// Reached through onDismissClick when the error alert's OK is pressed. It reports
		// cancellation to the caller, not confirmation.
		callback.onCancel();
	}

	@Override
	public void onProgress() {
		ApplicationStatus application = (ApplicationStatus) activity.getApplication();
		application.setEnabled(false);
	}

	@Override
	public void onStart() {
		showProgress();
		ApplicationStatus application = (ApplicationStatus) activity.getApplication();
		application.setEnabled(true);
	}

	@Override
	public void onComplete() {
		// isFontReady unzips the archive and checks the installed fonts. If that fails, the dialog
		// closes and the flag clears, but the callback is not told and no message is shown.
		if (fontDownloader.isFontReady(activity) == false) {
			dismissProgress();
			ApplicationStatus application = (ApplicationStatus) activity.getApplication();
			application.setEnabled(false);
		} else {
			dismissProgress();
			ApplicationStatus application = (ApplicationStatus) activity.getApplication();
			application.setEnabled(false);
			AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.font_installed).setPositiveButton(R.string.yes, new ResetFontReDownloadListener(this)).setCancelable(false).show();
			AlertDialog message = alertDialog;
			// -1 is DialogInterface.BUTTON_POSITIVE. The button only exists once show() has run,
			// so it is tinted afterwards.
			Button button = message.getButton(-1);
			Resources resources = activity.getResources();
			int color = resources.getColor(R.color.primary);
			button.setTextColor(color);
		}
	}

	@Override
	public void onError(){
		dismissProgress();
		ApplicationStatus application = (ApplicationStatus) activity.getApplication();
		application.setEnabled(false);
	}

	@Override
	public void onCancel() {
		dismissProgress();
		ApplicationStatus application = (ApplicationStatus) activity.getApplication();
		application.setEnabled(false);
		// The caller's onConfirm runs before the blank screen is cleared. The blank screen is
		// cleared only for the three listed activity types; any other activity keeps its current
		// state.
		callback.onConfirm();
		if (activity instanceof MyBookListActivity) {
			BlankScreenHelper.setBlankScreen(activity, false);
		} else if (activity instanceof BookDetailViewActivity) {
			BlankScreenHelper.setBlankScreen(activity, false);
		} else if (activity instanceof BookshelfViewPagerActivity) {
			BlankScreenHelper.setBlankScreen(activity, false);
		}
	}

	@Override
	public void onStatus(DownloadError status) {
		// onError closes the progress dialog and clears the flag first, so the alert never sits
		// over the progress bar.
		onError();

		// Built on the downloader's activity, not the stored one. Only MEMORY_NOT_ENOUGH adds a
		// title; every status gets its message from describe.
		AlertDialog.Builder builder = new AlertDialog.Builder(bookDownloader.getActivity());
		if (status == DownloadError.MEMORY_NOT_ENOUGH) {
			builder.setTitle(R.string.memory_not_enough);
		}
		builder.setMessage(status.describe(activity.getResources(), null));
		builder.setPositiveButton(R.string.yes, (dialog, which) -> onDismissClick(bookDownloader, dialog, which));
		builder.setCancelable(false);
		builder.show();
	}

	static void onCancelClick(BookDownloader downloader, DialogInterface dialog, int which) {
		BookDownloadManager.cancelAllDownloads(downloader.getActivity());
	}

	static boolean onKeyCancel(BookDownloader downloader, DialogInterface dialog, int which, KeyEvent event) {
		// The parameter named which carries the key code. Acting only on ACTION_UP makes one back
		// press cancel once. Returning true consumes every key, so back never closes the dialog by
		// itself.
		if (KeyEvent.KEYCODE_BACK == which
				&& KeyEvent.ACTION_UP == event.getAction()) {
			BookDownloadManager.cancelAllDownloads(downloader.getActivity());
		}
		return true;
	}

	static void onDismissClick(BookDownloader downloader, DialogInterface dialog, int which) {
		// Uses whichever listener the downloader holds. FontDownloader registers this object with
		// setListener, so this normally lands in onReset above.
		BookDownloader.DownloadListener listener = downloader.getListener();
		listener.onReset();
	}

	private void dismissProgress() {
		if (progressDialog == null) {
			progressDialog = null;
			return;
		}

		if (progressDialog.isShowing() == false) {
			progressDialog = null;
			return;
		}

		progressDialog.dismiss();
		progressDialog = null;
	}

	private void showProgress() {
		// The null check stops repeated onStart calls from stacking dialogs or registering each
		// font's listener twice.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this.bookDownloader.getActivity(), R.style.ProgressDialog);
			progressDialog.setMessage(bookDownloader.getActivity().getString(R.string.regist_download_image_font_list));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setOnKeyListener((dialog, keyCode, event) -> onKeyCancel(bookDownloader, dialog, keyCode, event));
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					bookDownloader.getActivity().getString(R.string.cancel),
					(dialog, which) -> onCancelClick(bookDownloader, dialog, which));
			progressDialog.show();
			progressDialog.setMax(1); // will be rewritten
			// Fetched after show() because the dialog's buttons are only created then.
			Button alertButton = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			Resources resources = bookDownloader.getActivity().getResources();
			int primary = resources.getColor(R.color.primary);
			alertButton.setTextColor(primary);

			// register a progress listener for every font to download
			Collection values = fontMap.values();
			// Each value gets its own listener, so per-font state stays separate while the totals
			// collect here. That state is the last reported value and whether the font's maximum
			// was counted.
			Iterator key = values.iterator();
			boolean hasNext;
			Object next;
			BookDownloadManager.ProgressListener listener;
			while (true) {
				hasNext = key.hasNext();
				if (!hasNext) {
					break;
				}
				next = key.next();
				String s = (String) next;
				listener = new DownloadProgressListener(this);
				BookDownloadManager.addProgressListener(s, listener);
			}
		}
	}
}
