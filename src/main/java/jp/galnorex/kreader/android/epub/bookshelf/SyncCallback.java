/*
 * Receives the result of a device-token registration change and posts it to the main thread. It
 * carries the activity, registrar, switch and requested state that the posted runnables read;
 * completion goes to SyncDoneRunnable and errors to SyncErrorRunnable. The nested
 * DownloadSyncCallback follows one book download. onStart sets the application's enabled flag and
 * shows a wait dialog. onCancel, onError and onProgress each clear the flag, close the dialog and
 * sync the book with the server, while onComplete opens a sample book in the viewer instead.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import app.sync.ApiResultCode;

import android.os.Handler;
import android.os.Looper;
import android.widget.Switch;

import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import android.app.Activity;
import android.content.DialogInterface;
import app.db.BookshelfStore2;
import app.dialog.WaitDialog;
import app.net.EpubException;
import app.sync.BookDownloader;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.DownloadError;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;

class SyncCallback implements DeviceTokenRegistrar.RegistrationCallback {
    final ApplicationPreferenceActivity activity;
    /**
     * The requested on or off state that SyncDoneRunnable writes to the switch and the preference.
     */
    final boolean enabled;
    final DeviceTokenRegistrar registrar;
    final Switch switchView;

    public SyncCallback(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar, Switch switchView, boolean enabled) {
        this.activity = activity;
        this.registrar = registrar;
        this.switchView = switchView;
        this.enabled = enabled;
    }

    @Override
    public void onError(ApiResultCode result) {
        // Posted to the main looper so the UI changes happen on the UI thread, whatever thread the
        // registrar calls back on.
        new Handler(Looper.getMainLooper()).post(new SyncErrorRunnable(this));
    }

    @Override
    public void onComplete() {
        new Handler(Looper.getMainLooper()).post(new SyncDoneRunnable(this));
    }

    /**
     * Holds at most one WaitDialog. onStart creates it and each finishing callback releases it.
     */
    static class DownloadSyncCallback extends BookDownloader.DownloadListener {

    	final Activity activity;
    	final BookInfoSource book;
    	final BookshelfStore2 store;

    	private WaitDialog progressDialog = null;

    	DownloadSyncCallback(Activity activity, BookInfoSource book, BookshelfStore2 store) {
    		this.activity = activity;
    		this.book = book;
    		this.store = store;
    	}
	
    	// キャンセル時は何もしない
    	static void handleDialogDismiss(DialogInterface dialogInterface) {
    	}
	
	
    	/**
    	 * The field is nulled in both branches, so a repeated call does nothing and the next
    	 * showProgressDialog starts fresh.
    	 */
    	private void dismissProgressDialog() {
    		if (progressDialog == null) {
    			return;
    		}
    		if (progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		} else {
    			progressDialog = null;
    		}
    	}

    	/**
    	 * The wait dialog is non-cancelable, and its cancel listener is the no-op
    	 * handleDialogDismiss.
    	 */
    	private void showProgressDialog() {
    		progressDialog = new WaitDialog(activity);
    		progressDialog.setCancelable(false);
    		progressDialog.setOnCancelListener(DownloadSyncCallback::handleDialogDismiss);
    		progressDialog.show();
    	}

    	@Override
    	public void onCancel() {
    		((ApplicationStatus)activity.getApplication()).setEnabled(false);
    		dismissProgressDialog();
    		try {
    			// An EpubException from the server sync is dropped here, as in the other
    			// callbacks.
    			book.syncWithServer(store, activity);
    		} catch (EpubException e) {
    		}
    	}

    	@Override
    	public void onComplete() {
    		((ApplicationStatus)activity.getApplication()).setEnabled(false);
    		dismissProgressDialog();
    		try {
    			// Fetches the book from the store again by its version. A full book is synced with
    			// the server; a sample opens straight in the viewer with the sample tag.
    			BookInfoSource tmp = store.getBook(book.getVersion());
    			if (!tmp.isSample()) {
    				tmp.syncWithServer(store, activity);
    			} else {
    				BookshelfViewPagerActivity.openBookViewer(
    						tmp, store, activity,
    						activity.getString(R.string.str_sample_book_tag));
    			}
    		} catch (EpubException e) {
    		}
    	}

    	@Override
    	public void onError() {
    		((ApplicationStatus)activity.getApplication()).setEnabled(false);
    		dismissProgressDialog();
    		try {
    			book.syncWithServer(store, activity);
    		} catch (EpubException e) {
    		}
    	}

    	@Override
    	public void onStatus(DownloadError status) {
    		// AUTH_FAILED keeps the enabled flag set and shows the login prompt without closing
    		// the wait dialog. Every other status takes the onError path.
    		if (status == DownloadError.AUTH_FAILED) {
    			((ApplicationStatus)activity.getApplication()).setEnabled(true);
    			LoginDialogUtil.showMessageDialog(activity, null);
    		} else {
    			onError();
    		}
    	}

    	@Override
    	public void onProgress() {
    		((ApplicationStatus)activity.getApplication()).setEnabled(false);
    		dismissProgressDialog();
    		try {
    			// onProgress does the same work as onError and onCancel.
    			book.syncWithServer(store, activity);
    		} catch (EpubException e) {
    		}
    	}

    	@Override
    	public void onStart() {
    		((ApplicationStatus)activity.getApplication()).setEnabled(true);
    		showProgressDialog();
    	}
	
    }
}
