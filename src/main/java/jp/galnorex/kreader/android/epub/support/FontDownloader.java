/*
 * Asks the user about downloading fonts and runs the download with progress feedback. Accepting is
 * refused while book downloads are unfinished; otherwise it sets the application's enabled flag,
 * extracts fonts and calls startFontDownload. Non-TW builds download at once from
 * FontInstaller.getSoToEncMap with DownloadDialogCallbackB. TW builds first save font_info.json on
 * a worker thread, then download from FontInstaller.getFontArchiveMap on the main thread with
 * DownloadDialogCallback. Declining shows the update_font message outside the preferences screen
 * and ends in the callback's onConfirm.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.exceptions.AssetException;
import app.exceptions.AssetNotFoundException;
import app.exceptions.HttpStatusException;
import app.dialog.DialogUtils;
import app.download.DownloadServices;
import app.download.FileSaver;
import app.valvizo.ReflectFile;
import app.sync.BookDownloader;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * Download Font Data action.
 */

public class FontDownloader {

	/**
	 * Static, so it outlives any one instance. The next showFontDownloadDialog call dismisses the
	 * dialog left here if it is still showing.
	 */
	private static AlertDialog alertDialog;

	/**
	 * Context for dialogs and the application object. Methods that also take an Activity parameter
	 * use that parameter instead.
	 */
	Activity activity;

	/**
	 * Instantiates a FontDownloader
	 * @param activity
	 */
	public FontDownloader (Activity activity) {
		this.activity = activity;
	}

	/**
	 * Start Font Download
	 */
	private void startFontDownload(Activity activity, FontDownloadCallback callback) {
		if (!BuildVariant.isTwBuild()) {
			downloadFontsWithProgress(activity, callback);
		} else {
			downloadFontsInBackground(activity, callback);
		}
	}

	/**
	 * Font Download processing with a progress dialog
	 */
	private void downloadFontsWithProgress(Activity activity, FontDownloadCallback callback) {
		HashMap fontMap = FontInstaller.getSoToEncMap();
		// This only creates the BookDownloader and attaches the listener. The progress dialog
		// appears when the downloader calls onStart.
		BookDownloader manager = BookDownloader.ofMap(activity, fontMap);
		DownloadDialogCallbackB listener = new DownloadDialogCallbackB(this, activity, callback, manager, fontMap);
		manager.setListener(listener);
	}

	/**
	 * Font Download processing on a background thread
	 */
	private void downloadFontsInBackground(Activity activity, FontDownloadCallback callback) {
		// shutdown() lets the single queued task run to its end and then lets the worker thread
		// stop.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> loadFontInfo(activity, callback));
		executor.shutdown();
	}

	/**
	 * Download missing font data
	 */
	private void downloadMissingFonts(Activity activity, Map fontMap, FontDownloadCallback callback) {
		BookDownloader manager = BookDownloader.ofMap(activity, fontMap);
		DownloadDialogCallback listener = new DownloadDialogCallback(this, activity, callback, manager, fontMap);
		manager.setListener(listener);
	}

	/**
	 * Read font information
	 */
	private void loadFontInfo(Activity activity, FontDownloadCallback callback) {
		try {
			// Retrieve font information
			FileSaver fileSaver = DownloadServices.getInstance().getFileSaver();
			// The two error dialogs are posted with runOnUiThread because this runs on the
			// executor thread. Any other AssetException shows the font info error dialog.
			try {
				// The archive map below is read only after this save succeeds.
				fileSaver.saveFile(activity, "font_info.json", "font_info.json", null);
			} catch (AssetNotFoundException e){
				activity.runOnUiThread(new FontInfoErrorRunnable(this, activity));
				return;
			} catch (HttpStatusException e){
				activity.runOnUiThread(new FontMapErrorRunnable(this, activity));
				return;
			}
			// Read the font information and make it available
			Map fontMap = FontInstaller.getFontArchiveMap();
			Handler handler = new Handler(Looper.getMainLooper());
			// Posted to the main looper so the downloader and its listener, which later show
			// dialogs, are set up on the UI thread.
			handler.post(() -> downloadMissingFonts(activity, fontMap, callback));
		} catch (AssetException e) {
			activity.runOnUiThread(new FontInfoErrorRunnable(this, activity));
		}
	}

	/**
	 * Handle declining the font download
	 */
	private void showConfirmDialog(FontDownloadCallback callback, View v) {
		// In the preferences screen onConfirm runs at once with no message. Elsewhere the message
		// is shown, and on OK ConfirmClickListener calls onConfirm and clears the blank screen.
		if ((activity instanceof ApplicationPreferenceActivity) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.update_font);
			builder.setPositiveButton(R.string.yes, new ConfirmClickListener(this, callback));
			builder.setCancelable(false);
			builder.show();
		} else {
			callback.onConfirm();
		}
	}

	/**
	 * Start the font download unless book downloads are still unfinished
	 */
	private void onDownloadClick(FontDownloadCallback callback, View v) {
		// While book downloads are unfinished, only a simple dialog is shown and nothing else
		// happens.
		if (BookDownloadManager.hasUnfinishedBooks()) {
			DialogUtils.showSimple(activity);
			return;
		}
		((ApplicationStatus) activity.getApplication()).setEnabled(true);

		// Extract the font
		FontInstaller.extractFonts(activity);
		startFontDownload(activity, callback);
	}

	/**
	 * Unpacks the downloaded font archive and checks that the fonts are installed
	 * @param context
	 * @return whether or not the fonts are ready
	 */
	final boolean isFontReady (Context context) {

		// Returns false as soon as unzipping or the installed check fails. The archive is deleted
		// only when both pass, so a failed check leaves it in place.
		if (!FileUtil.ZipUtil.unzip(FontInstaller.getFontMd5ZipPath(context), FontInstaller.getFontsDirPath(context))) {
			return false;
		}

        // Check again whether the font is downloaded properly or not
		if(!FontInstaller.areFontsInstalled(context)){
			return false;
		}

		// delete the font archive
		FileUtil.deleteFile(new ReflectFile(FontInstaller.getFontMd5ZipPath(context)));

		return true;
	}

	/**
	 * Show alert dialog
	 * @param titleId titleId
	 * @param messageId messageId
	 */
	public void showAlertDialog(int titleId, int messageId, FontDownloadCallback callback) {
		InputDialog.Builder builder = new InputDialog.Builder(activity);
		builder.setTitleVisible(true);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveVisible(true);
		// The positive slot carries the cancel label and the negative slot the yes label. Each
		// button passes this downloader and the callback to its own listener.
		builder.setPositiveButton(R.string.cancel, new ActionClickListener(this, callback));
		builder.setNegativeButton(R.string.yes, new SecondaryClickListener(this, callback));
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Display the font download dialog
	 * @param message the message to show
	 */
	public void showFontDownloadDialog(String message, FontDownloadCallback result) {
		// Dismisses only a dialog still held in this field and showing. One shown through
		// KreaderBaseActivity below is never stored here.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Same guard as onDownloadClick: with unfinished book downloads, only a simple
				// dialog appears.
				if (BookDownloadManager.hasUnfinishedBooks()) {
					DialogUtils.showSimple(activity);
					return;
				}
				((ApplicationStatus) activity.getApplication()).setEnabled(true);
				// Extract the font
				FontInstaller.extractFonts(activity);
				startFontDownload(activity, result);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Same steps as showConfirmDialog, written inline with the callback named result.
				if ((activity instanceof ApplicationPreferenceActivity) == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.update_font);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.onConfirm();
							BlankScreenHelper.setBlankScreen(activity, false);
						}
					});
					builder.setCancelable(false);
					builder.show();
				} else {
					result.onConfirm();
				}
			}
		});
		builder.setCancelable(false);
		// On the bookshelf pager activity the builder goes to KreaderBaseActivity.showDialog, and
		// alertDialog keeps its previous value.
		if (activity instanceof BookshelfViewPagerActivity) {
			KReaderLog.warn("font download dialog showing BookshelfViewPagerActivity");
			KreaderBaseActivity.showDialog(builder);
		} else {
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * The caller's hooks. onComplete runs after OK on the installed message, and onConfirm when
	 * the user declines or cancels the download. onCancel runs when the error alert is dismissed
	 * through onReset. onConfirm and onCancel do nothing by default.
	 */
	public static abstract class FontDownloadCallback {
		public abstract void onComplete();
		public void onConfirm() {
		}
		public void onCancel() {
		}
	}

	/**
	 * Package-level static entry points that reach the private showConfirmDialog and
	 * onDownloadClick.
	 */
	static void handleConfirmClick(FontDownloader downloader, FontDownloadCallback callback, View view) {
		downloader.showConfirmDialog(callback, view);
	}

	static void handleDownloadClick(FontDownloader downloader, FontDownloadCallback callback, View view) {
		downloader.onDownloadClick(callback, view);
	}
}
