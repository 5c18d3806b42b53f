/*
 * Follows one skin download for a bookshelf activity. onStart shows a horizontal progress dialog,
 * with the listener classes here as its key, cancel and progress hooks. onProgress, onError,
 * onComplete and onCancel each close that dialog, clear the application's enabled flag and turn
 * trial mode off. onComplete also loads the matching SkinDetail into the catalog and makes the
 * skin the current group. progressDialog is the state shared with SkinProgressListener.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import app.db.SkinDao2;
import app.sync.BookDownloader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DownloadError;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;

class SkinApplyCallback extends BookDownloader.DownloadListener {
  final BookshelfBaseActivity activity;
  final ApplicationStatus status;
  final String skinId;
  final BookshelfBaseActivity.ItemCallback callback;
  final BookDownloader downloader;
  final SkinDao2.SkinRecord record;
  /**
   * Non-null only between showProgress and dismissDialog; SkinProgressListener reads it to update
   * the bar.
   */
  ProgressDialog progressDialog = null;

  SkinApplyCallback(BookshelfBaseActivity activity,
                           ApplicationStatus status,
                           String skinId,
                           BookshelfBaseActivity.ItemCallback callback,
                           BookDownloader downloader,
                           SkinDao2.SkinRecord record) {
    this.activity = activity;
    this.status = status;
    this.skinId = skinId;
    this.callback = callback;
    this.downloader = downloader;
    this.record = record;
  }

  /**
   * The static entries serve BackKeyListener2, ConfirmClickListener and CancelClickListener2,
   * which hold only a BookDownloader.
   */
  public static boolean onKey(BookDownloader downloader, DialogInterface dialog, int keyCode, KeyEvent event) {
    return handleBackKey(downloader, dialog, keyCode, event);
  }

  public static void onPositive(BookDownloader downloader, DialogInterface dialog, int which) {
    reloadBookshelf(downloader, dialog, which);
  }

  public static void onNegative(BookDownloader downloader, DialogInterface dialog, int which) {
    cancelTask(downloader, dialog, which);
  }

  /**
   * Clears the field even when the dialog was not showing, so a later showProgress builds a fresh
   * one.
   */
  private void dismissDialog() {
    if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = null;
			return;
		}

    progressDialog.dismiss();
    progressDialog = null;
  }

  /**
   * Runs when the error alert's OK is pressed and hands on to the downloader listener's onError.
   */
  private static void reloadBookshelf(BookDownloader downloader, DialogInterface dialog, int which) {
    downloader.getListener().onError();
  }

  private static boolean handleBackKey(BookDownloader downloader, DialogInterface dialog, int keyCode, KeyEvent event) {
    // Cancels only on key release, so one back press cancels once; returning true consumes every
    // key, down events included.
    if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
			BookDownloadManager.cancelAllDownloads(downloader.getActivity());
		}

    return true;
  }

  private static void cancelTask(BookDownloader downloader, DialogInterface dialog, int which) {
    BookDownloadManager.cancelAllDownloads(downloader.getActivity());
  }

  private void showProgress() {
    // Keeps a single dialog per callback even if onStart is called again.
    if (progressDialog != null) {
			return;
		}

    progressDialog = new ProgressDialog(downloader.getActivity(), R.style.roomaltAlertDialogStyle);
    progressDialog.setMessage(downloader.getActivity().getString(R.string.brw_003_11));
    progressDialog.setIndeterminate(false);
    // Not cancelable, so back does not dismiss it; back and the negative button both cancel all
    // downloads instead.
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setOnKeyListener(new BackKeyListener2(downloader));
    progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
        downloader.getActivity().getString(R.string.com_001_11),
        new CancelClickListener2(downloader));
    progressDialog.show();
    // getButton returns the button only once the dialog is shown, so the colour is set after
    // show(); the max of 1 holds until onMaxChanged reports the real one.
    progressDialog.setMax(1);
    progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
        downloader.getActivity().getResources().getColor(R.color.dialog_text));

    // Progress for record.skinId now reaches this dialog through SkinProgressListener.
    BookDownloadManager.addProgressListener(record.skinId, new SkinProgressListener(this));
  }

  @Override
  public void onStart() {
    showProgress();
  }

  @Override
  public void onProgress() {
    dismissDialog();
    ((ApplicationStatus) activity.getApplication()).setEnabled(false);
    activity.refreshListAndLayout(false);
    status.setTrialMode(false);
  }

  @Override
  public void onStatus(DownloadError status) {
    // Runs onError's cleanup first; an auth failure then re-enables status and shows the login
    // dialog, and any other error shows a non-cancelable alert.
    onError();

    if (status == DownloadError.AUTH_FAILED) {
			this.status.setEnabled(true);
			LoginDialogUtil.showMessageDialog(activity, null);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			if (status == DownloadError.MEMORY_NOT_ENOUGH) {
				alert.setTitle(R.string.zac_001_03);
			}

			alert.setMessage(status.getMessage(activity.getResources(), null));
	    alert.setPositiveButton(R.string.com_001_12, new ConfirmClickListener(downloader));
	    alert.setCancelable(false);
	    alert.show();
		}
  }

  @Override
  public void onError() {
    dismissDialog();
    ((ApplicationStatus) activity.getApplication()).setEnabled(false);
    activity.refreshListAndLayout(false);
    status.setTrialMode(false);
  }

  @Override
  public void onComplete() {
    dismissDialog();
    ((ApplicationStatus) activity.getApplication()).setEnabled(false);

    SkinDao2.SkinDetail skinDetail = null;

    // If no entry matches, loadDetails receives null.
    for (int i = 0, max = activity.allBooks.length; i < max; i++) {
			// The first entry with a matching skin id is used.
			if (skinId.equals(activity.allBooks[i].skinId)) {
				skinDetail = activity.allBooks[i];
				break;
			}
		}

    activity.bookCatalog.loadDetails(skinDetail);
    activity.currentGroup = skinId;

    // With a callback the result goes to it, and the list is not refreshed here.
    if (callback != null) {
			callback.onResult(skinId);
		} else {
			activity.refreshListAndLayout(false);
		}

    status.setTrialMode(false);
  }

  @Override
  public void onCancel() {
    dismissDialog();
    ((ApplicationStatus) activity.getApplication()).setEnabled(false);
    activity.refreshListAndLayout(false);
    status.setTrialMode(false);
  }
}
