/*
 * Keeps the fragment's list and its folder-hint dialog in step with the shared BookSortManager
 * book list. On each change, if books exist it closes any showing path dialog and refreshes or
 * creates the list adapter. If none exist, it shows one non-cancelable dialog naming the folder
 * where books are looked for, taken from a saved preference or the app's external files path. It
 * reads and writes the fragment's pathDialog and errorDialog fields directly, and the static
 * ...For methods expose its private handlers to other classes.
 */
package jp.galnorex.kreader.android.epub.books;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.Observable;
import java.util.Observer;

import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

import util001.framework.init.AppStrings;

class BookListObserver implements Observer {

	final NonDrmBookListFragment fragment;

	BookListObserver(NonDrmBookListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void update(Observable observable, Object data) {
		// While the import error dialog is up, updates are ignored; the fragment clears
		// errorDialog on its dismissal and then calls loadBooks.
		if (fragment.errorDialog != null) {
			return;
		}

		int bookCount = BookSortManager.getInstance().getBooks().size();
		if (bookCount > 0) {
			// The reference is only dropped when the dialog is actually showing; a created but
			// hidden dialog keeps pathDialog set.
			if (fragment.pathDialog != null) {
				if (fragment.pathDialog.isShowing()) {
					fragment.pathDialog.dismiss();
					fragment.pathDialog = null;
				}
			}

			// An existing adapter is reused and told to refresh; only the first non-empty update
			// builds one over BookSortManager's list.
			ListAdapter listAdapter = fragment.getListAdapter();
			if (listAdapter != null) {
				((BaseAdapter) fragment.getListAdapter()).notifyDataSetChanged();
			} else {
				NonDrmBookListFragment.BookListAdapter bookListAdapter = new NonDrmBookListFragment.BookListAdapter(fragment.getActivity(), BookSortManager.getInstance().getBooks());
				fragment.setListAdapter(bookListAdapter);
			}
		} else {
			// A path dialog already exists, so no second one is created; the list is just emptied.
			if (fragment.pathDialog != null) {
				fragment.setListAdapter(null);
				return;
			}

			// The preferences file is named after the activity's package name.
			SharedPreferences prefs = fragment.getActivity().getApplicationContext().getSharedPreferences(fragment.getActivity().getPackageName(), Context.MODE_PRIVATE);
			String nonDrmBookFilePath = prefs.getString("nonDrmBookFilePath", "");

			String filePath;
			if (!TextUtils.isEmpty(nonDrmBookFilePath)) {
				// A saved path ending in "files" only gets pathSuffix; any other saved path gets
				// the package-specific segments inserted first.
				if (nonDrmBookFilePath.endsWith("files")) {
					filePath = nonDrmBookFilePath + AppStrings.pathSuffix;
				} else {
					filePath = nonDrmBookFilePath + AppStrings.packagePathPrefix + fragment.getActivity().getApplicationContext().getPackageName() + AppStrings.packagePathSuffix;
				}
			} else {
				filePath = FileUtil.getExternalFilesPath(fragment.getActivity()) + AppStrings.pathSuffix;
			}

			// The dialog offers only a negative button, whose listener clears pathDialog through
			// clearSecondDialogFor.
			fragment.pathDialog = new InputDialog.Builder(fragment.getActivity()).setTitleVisible(false).setMessage(String.format(fragment.getActivity().getString(2131756164), filePath)).setPositiveVisible(false).setNegativeButton(2131756185, new ClickDelegateListener(this)).create();
			fragment.pathDialog.setOnKeyListener(new KeyDelegateListener(this));
			// Not cancelable, so only the button or the key listener below can dismiss it.
			fragment.pathDialog.setCancelable(false);
			fragment.pathDialog.show();
			fragment.setListAdapter(null);
		}
	}

	/**
	 * Clearing the reference lets the next empty-list update show the dialog again.
	 */
	private void clearSecondDialog(View __) {
		fragment.pathDialog = null;
	}

	public static void clearSecondDialogFor(BookListObserver bookListObserver, View view) {
		bookListObserver.clearSecondDialog(view);
	}

	private boolean onKeyBack(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back dismisses the dialog, clears the reference and returns false, leaving the key
			// to default handling. All other keys are consumed.
			dialog.dismiss();
			fragment.pathDialog = null;
			return false;
		}
		return true;
	}

	public static boolean onKeyBackFor(BookListObserver bookListObserver, DialogInterface dialog, int keyCode, KeyEvent event) {
		return bookListObserver.onKeyBack(dialog, keyCode, event);
	}

}
