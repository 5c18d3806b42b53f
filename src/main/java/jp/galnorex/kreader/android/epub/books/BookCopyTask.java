/*
 * Copies a book's files into private storage in the background while a wait dialog is shown, then
 * tidies up and reports the result on the UI thread. copyFiles records the cover and OPF files
 * from the map and adds their sizes to the download size. It checks system storage for space and
 * calls bookStore.fillFromMap. It returns null on success or an Exception otherwise.
 * onCopyFinished relies on those recorded files to delete the sources after a success, or the
 * stray copies after a failure. Both dialogs end by calling updateButtonState(1) on the owning
 * activity.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;

import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import app.license.BookSource;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.UriSource;

import util001.framework.init.AppStrings;

public class BookCopyTask extends AsyncTaskWrapper {

	/**
	 * The map is keyed by UriSource.MODE_WRITE for the cover and UriSource.MODE_READ for the OPF.
	 * Values under those keys must be ReflectFile instances.
	 */
	private final HashMap bookFiles;
	private final Context context;
	private final ReflectFile storageDir;
	private final String storageRoot;
	private final BookInfoSource bookStore;

	private BookDetailViewActivity activity;
	/**
	 * Set only by the wait dialog's cancel listener. When true, onCopyFinished takes the failure
	 * branch even if the copy succeeded.
	 */
	private boolean cancelled;
	private Dialog progressDialog;
	private ReflectFile currentCoverFile = null;
	private ReflectFile currentOpfFile = null;


	/**
	 * The context must be a BookDetailViewActivity, or the cast throws ClassCastException. The
	 * destination directory is taken from bookStore.getLoader.
	 */
	BookCopyTask(Context context, HashMap bookFiles, BookInfoSource bookStore) {
		this.context = context;
		this.activity = ((BookDetailViewActivity) context);
		this.bookStore = bookStore;
		this.bookFiles = bookFiles;
		this.storageDir = bookStore.getLoader(context);

		// Joins the app's private files directory, a separator and BookSource.STORAGE_DIRECTORY.
		// The failure branch looks for leftover cover and OPF copies under this path.
		storageRoot = context.getFilesDir().getAbsolutePath() + AppStrings.PATH_SEPARATOR + BookSource.STORAGE_DIRECTORY;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The params array is cast to Void[] and has no effect on the copy.
		return copyFiles((Void[]) params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new WaitDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		});
		progressDialog.show();
	}

	/**
	 * Returns null on success, the IOException when copying fails, or a bare Exception when space
	 * is short. Callers only check whether the result is null.
	 */
	protected Exception copyFiles(Void... progress) {

		// 表紙・OPFのファイルパスを保持
		if (this.bookFiles != null) {
			if (bookFiles.containsKey(UriSource.MODE_WRITE)) {
				currentCoverFile = (ReflectFile) this.bookFiles.get(UriSource.MODE_WRITE);
			}
			if (this.bookFiles.containsKey(UriSource.MODE_READ)) {
				currentOpfFile = (ReflectFile) this.bookFiles.get(UriSource.MODE_READ);
			}
		}

		// The space needed is the download size plus the lengths of any cover and OPF files that
		// exist. For example, 5,000,000 + 200,000 + 10,000 = 5,210,000 bytes are checked.
		long fileSize = this.bookStore.getDownloadSize(this.context);
		if (KReaderLog.enabled) {
			KReaderLog.info("copy file size : " + fileSize);
		}
		if (currentCoverFile != null && currentCoverFile.exists()) {
			fileSize = fileSize + currentCoverFile.length();
			if (KReaderLog.enabled) {
				KReaderLog.info("currentCoverFile path : " + currentCoverFile.getAbsolutePath());
			}
		}
		if (currentOpfFile != null && currentOpfFile.exists()) {
			fileSize = fileSize + currentOpfFile.length();
			if (KReaderLog.enabled) {
				KReaderLog.info("currentOpfFile path : " + currentOpfFile.getAbsolutePath());
			}
		}
		boolean hasSpace = SdCardUtil.hasSpaceOnStorage(
		//  File Size
			fileSize,
		//  Storage Type
			FontStorageType.SYSTEM_STORAGE,
		//  Context
			this.context.getApplicationContext());

		if (hasSpace) {
			try {
				// All copying happens here, into storageDir, from the files in the map.
				this.bookStore.fillFromMap(this.bookFiles, this.storageDir, this.context);
				return null;
			} catch (IOException e) {
				if (KReaderLog.enabled) {
					KReaderLog.error("filecopy failed "+e);
				}
				return e;
			}
		} else {
			return new Exception();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		onCopyFinished((Exception) result);
	}

	protected void onCopyFinished(Exception error) {

		// The dialog is dismissed and the application state is disabled in both branches, before
		// the result is checked.
		progressDialog.dismiss();
		ApplicationStatus appState = (ApplicationStatus) this.context.getApplicationContext();
		appState.setEnabled(false);

		if (error == null && !this.cancelled) {

	        // A plain file at storageDir is deleted directly, and a directory is removed with
	        // everything inside it.
	        if (!this.storageDir.isDirectory()) {
	            this.storageDir.delete();
	        } else {
	        	// 該当タイトルのパスを指定し、すべてのファイルを削除
	        	FileUtil.deleteRecursively(this.storageDir);
	        }

	        // PathがcoverURLの場合、ディレクトリを削除
	        if (this.storageDir.getParent().endsWith(bookStore.getCoverUrl())) {
	        	// The parent directory is also removed when its path ends with the book store's
	        	// cover URL.
	        	FileUtil.deleteRecursively(this.storageDir.getParentFile());
	        }
	        // After a successful copy, the original cover and OPF files are deleted.
	        if (currentCoverFile != null) {
		        currentCoverFile.delete();
	        }
	        if (currentOpfFile != null) {
		        currentOpfFile.delete();
	        }

		    activity.findViewById(R.id.book_detail_image).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.progress_holder).setVisibility(View.GONE);

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setCancelable(false)
				.setMessage(R.string.download_success_body)
				.setPositiveButton(R.string.bw_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			        		activity.updateButtonState(1);
						}
					})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        		// Key events reach this listener for both key down and key up, so one key
		        		// press can call updateButtonState more than once. Returning false leaves
		        		// the event unconsumed.
		        		activity.updateButtonState(1);
		        		return false;
					}
				})
				.create().show();
		} else {
			// 表紙・OPFの残骸を削除
			if (currentCoverFile != null) {
				// Only the file name is reused. This deletes a copy with the same name under
				// storageRoot, and the original cover file is kept.
				ReflectFile cov = new ReflectFile(storageRoot + AppStrings.PATH_SEPARATOR + currentCoverFile.getName());
				if (cov.exists()){
			    	FileUtil.deleteRecursively(cov);
				}
			}
			if (currentOpfFile != null) {
				ReflectFile battranFile = new ReflectFile(storageRoot + AppStrings.PATH_SEPARATOR + currentOpfFile.getName());
				if (battranFile.exists()){
			    	FileUtil.deleteRecursively(battranFile);
				}
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setCancelable(false)
				.setMessage(R.string.license_copy_canceled_failed)
				.setPositiveButton(R.string.bw_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			        		activity.updateButtonState(1);
						}
					})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        		activity.updateButtonState(1);
		        		return false;
					}
				})
				.create().show();
		}
	}

}
