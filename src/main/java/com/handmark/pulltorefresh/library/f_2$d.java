/*
 * Handles the positive button of the shelf-choice dialog, reading which single-choice row is
 * checked. Index 0 dismisses the dialog and opens a non-cancelable confirmation, whose positive
 * button runs f_2$d$a with the same shelfIds list. Index 1 calls isDownloaded for every other
 * shelf, removes the source entry and dismisses. Any other index returns and leaves the dialog
 * open. Both choices then refresh the book list and send a BOOK_SORT sync for each id in shelfIds.
 */
package com.handmark.pulltorefresh.library;

import app.db.BookshelfDao2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;

class f_2$d implements View.OnClickListener {

	final f_2 dragController;
	final AlertDialog dialog;
	final Context context;
	/**
	 * Ids of the dragged book and its source shelf, then of the drop target; the target pair is
	 * null when the drop hit a group header.
	 */
	final String shelfIdFrom;
	final String uuidFrom;
	final String uuidTo;
	final String shelfIdTo;

	f_2$d(f_2 dragController, AlertDialog dialog, Context context, String shelfIdFrom, String uuidFrom, String uuidTo, String shelfIdTo) {

		this.dragController = dragController;
		this.dialog = dialog;
		this.context = context;
		this.shelfIdFrom = shelfIdFrom;
		this.uuidFrom = uuidFrom;
		this.uuidTo = uuidTo;
		this.shelfIdTo = shelfIdTo;

	}

	@Override
	public void onClick(View v) {

		final AbsListView listView = dialog.getListView();
		// For choice 0 this list is still empty when the sync loop below runs, because f_2$d$a
		// fills it only once the confirmation is accepted.
		final List shelfIds = new ArrayList<String>();

		// Returns -1 while nothing is checked, because showShelfChoiceDialog creates the list with
		// no initial selection.
		final int choiceSting = listView.getCheckedItemPosition();

		// Index 0 is the shelf_exclusion row and index 1 the shelf_insert row, in the order
		// showShelfChoiceDialog builds them.
		if (choiceSting == 0) {
			dialog.dismiss();

			AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(context);
			alertDlgBuilder.setMessage(context.getString(R.string.shelf_exclusion_dialog));
			alertDlgBuilder.setPositiveButton(R.string.decide,
					new f_2$d$a(this, shelfIds));
			alertDlgBuilder.setNegativeButton(R.string.dialog_cancel, null);
			alertDlgBuilder.setCancelable(false);
			alertDlgBuilder.show();

		} else if (choiceSting == 1) {

			//全書棚をチェックする。
			for (BookshelfDao2.ShelfSummary shelf : dragController.bookContext.getBookshelfDao().loadAllShelves()) {
				if (!shelfIdFrom.equals(String.valueOf(shelf.id))) {
					// The result is ignored here, and the source shelf id comes before the
					// candidate id, the reverse of the order f_2$d$a uses.
					dragController.bookContext.getBookDao().isDownloaded(dragController.bookContext.getBookListActivity(), uuidFrom, uuidFrom, shelfIdFrom, String.valueOf(shelf.id));
				}
			}
			shelfIds.add(shelfIdFrom);
			dragController.bookContext.getBookListActivity().removeEntry(uuidFrom, shelfIdFrom);

			dialog.dismiss();
		} else {
			// Nothing is checked, so the method returns without dismissing and the user can still
			// pick a row or cancel.
			return;
		}

		dragController.bookContext.getBookListActivity().refreshData();

		BookListActivity activity = dragController.bookContext.getBookListActivity();
		for (Object shelfObj : shelfIds) {
			String shelfId = (String)shelfObj;

			//移動操作ログ
			BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
			log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfId);
			log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfId);
			BookshelfSyncController record = new BookshelfSyncController(activity, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_SORT, null, log);
			record.syncShelfAndReload();
		}
	}

}
