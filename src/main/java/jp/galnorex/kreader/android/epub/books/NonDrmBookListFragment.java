/*
 * Lists the books held by BookSortManager and imports one the user picks. A tap opens a confirm
 * dialog: positive shows a wait dialog and hands a BookListFragmentRunnable to DispatcherPool,
 * negative calls syncWithServer on the book. importBook, reached through importBookFor, updates
 * the book from the server, deletes its DAO row by file name, then posts an ErrorDialogRunnable to
 * the UI thread. showErrorDialog replaces the wait dialog with a message dialog, and its dismissal
 * path clears errorDialog and reloads the books. The observer is registered in onActivityCreated
 * and removed in onDestroy, and the static ...For methods let other classes reach the private
 * steps.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.R;

import app.book.storage.BookItem;
import app.book.storage.BookListDismissListener;
import app.book.storage.BookListFragmentRunnable;
import booklist.ErrorDialogRunnable;
import app.book.storage.FragmentClickListener;

import app.db.DatabaseHelper;
import app.db.NonDrmBookDao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.List;
import java.util.Observer;

import app.dialog.ConfirmDialog;
import app.dialog.WaitDialog;

import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

public class NonDrmBookListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set and cleared by BookListObserver for the folder-hint dialog.
	 */
	Dialog pathDialog;
	/**
	 * Non-null while the import message dialog is up; the observer skips updates meanwhile.
	 */
	Dialog errorDialog;

	private Observer observer = new BookListObserver(this);

	private void startImport(Activity activity, final BookItem bookItem) {
		// Each import opens its own writable database through a new DatabaseHelper.
		SQLiteDatabase database = new DatabaseHelper(activity).getWritableDatabase();
		final NonDrmBookDao nonDrmBookDao = new NonDrmBookDao(database);

		// Shown before the task is queued; showErrorDialog dismisses it.
		final WaitDialog waitDialog = new WaitDialog(activity);
		waitDialog.show();
		DispatcherPool.getInstance().execute(new BookListFragmentRunnable(this, bookItem, activity, nonDrmBookDao, waitDialog));
	}

	public static void importBookFor(NonDrmBookListFragment bookListFragment, BookItem bookItem, Activity activity, NonDrmBookDao nonDrmBookDao, WaitDialog waitDialog) {
		bookListFragment.importBook(bookItem, activity, nonDrmBookDao, waitDialog);
	}

	private void importBook(BookItem bookItem, Activity activity, NonDrmBookDao nonDrmBookDao, WaitDialog waitDialog) {
		// The row is deleted only if updateFromServer returns normally; any exception is logged
		// and swallowed.
		try {
			bookItem.updateFromServer(activity, nonDrmBookDao);
			nonDrmBookDao.deleteByFileName(bookItem.getFileName());
		} catch (Exception e) {
			Log.e("NonDrmBookListFragment", "Book import failed", e);
		}

		// Posted whether or not the import failed, because dialogs must be touched on the UI
		// thread.
		activity.runOnUiThread(new ErrorDialogRunnable(this, waitDialog, activity));
	}

	/**
	 * A no-op hook taking a view, usable as a click target that does nothing.
	 */
	public static void doNothingFor(View __) {
		doNothing(__);
	}

	private static void doNothing(View __) {
		// do nothing
	}

	public static void showErrorDialogFor(NonDrmBookListFragment nonDrmBookListFragment, WaitDialog waitDialog, Activity activity) {
		nonDrmBookListFragment.showErrorDialog(waitDialog, activity);
	}

	private void showErrorDialog(WaitDialog waitDialog, Activity activity) {
		waitDialog.dismiss();

		// Assigned before show so observer updates are suppressed for as long as the dialog
		// exists.
		errorDialog = new InputDialog.Builder(activity).setTitleVisible(false).setMessage(activity.getString(2131756163)).setPositiveVisible(false).setNegativeButton(2131756185, new FragmentClickListener()).create();
		errorDialog.setOnDismissListener(new BookListDismissListener(this, activity));
		errorDialog.show();
	}

	public static void onImportDismissedFor(NonDrmBookListFragment nonDrmBookListFragment, Activity activity, DialogInterface dialog) {
		nonDrmBookListFragment.onImportDismissed(activity, dialog);
	}

	private void onImportDismissed(Activity activity, DialogInterface dialog) {
		// Cleared before reloading so the observer reacts to the list changes that follow.
		errorDialog = null;
		BookSortManager.getInstance().loadBooks(activity, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Paired with deleteObserver in onDestroy, so the singleton manager does not keep this
		// fragment after it is destroyed.
		BookSortManager.getInstance().addObserver(observer);

		// ListFragment's internal progress container
		View progressContainer = getView().findViewById(16711682);
		progressContainer.setVisibility(View.GONE);

		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		BookSortManager.getInstance().deleteObserver(observer);
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
		confirmDialog.setCallback(new ConfirmDialog.ConfirmCallback() {

			@Override
			public void onPositive() {
				// The book is fetched by its position in BookSortManager's list, the list the
				// adapter was built over.
				startImport(getActivity(), (BookItem) BookSortManager.getInstance().getBooks().get(position));
			}

			@Override
			public void onNegative() {
				BookItem bookItem = (BookItem) BookSortManager.getInstance().getBooks().get(position);
				// The negative choice is not a plain cancel: it syncs the book, passing null as
				// the first argument.
				bookItem.syncWithServer(null, getActivity());
			}

		});
		confirmDialog.show();
	}

	static class BookListAdapter extends ArrayAdapter {

		/**
		 * A built-in layout whose text1 view shows each book's file name.
		 */
		static int itemLayout = android.R.layout.simple_list_item_1;

		BookListAdapter(Context context, List bookItems) {
			super(context, itemLayout, bookItems);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A recycled row is reused; a new one is inflated only when none is given.
			if (view == null) {
				view = layoutInflater.inflate(itemLayout, null);
			}

			((TextView) view.findViewById(android.R.id.text1)).setText(((BookItem) getItem(position)).getFileName());

			return view;
		}
	}

}
