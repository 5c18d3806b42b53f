/*
 * Handles the positive button of the confirmation dialog that f_2$d opens when the first
 * shelf-choice item is picked. It walks every shelf except the source shelf and collects each
 * shelf id for which getBookDao().isDownloaded returns true. It then either binds the dragged book
 * to BookshelfStore2.MINUS_ONE or passes the drop target to isDownloaded. The source shelf id is
 * appended last and the book list is refreshed. Each collected shelf then gets its own BOOK_SORT
 * sync record and has the book's entry removed.
 */
package com.handmark.pulltorefresh.library;

import app.db.BookshelfDao2;
import app.db.BookshelfStore2;

import android.content.DialogInterface;

import java.util.List;

import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;

class f_2$d$a implements DialogInterface.OnClickListener {

	/**
	 * Outer button listener; it supplies the dragged book's uuid and shelf ids, and bookContext
	 * access through its dragController.
	 */
	final f_2$d choiceListener;
	/**
	 * Raw list created empty by f_2$d and filled only here with shelf id strings; the final loop
	 * casts every element back to String.
	 */
	final List shelfIds;

	f_2$d$a(f_2$d choiceListener, List shelfIds) {

		this.choiceListener = choiceListener;
		this.shelfIds = shelfIds;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		//全書棚をチェックする。
		for (BookshelfDao2.ShelfSummary shelf : choiceListener.dragController.bookContext.getBookshelfDao().loadAllShelves()) {
			// The source shelf is skipped here because it is appended once after this loop, so it
			// cannot appear twice in shelfIds.
			if (!choiceListener.shelfIdFrom.equals(String.valueOf(shelf.id))) {
				// The boolean result decides whether the candidate shelf is collected; the
				// candidate shelf id is passed before the source shelf id.
				if (choiceListener.dragController.bookContext.getBookDao().isDownloaded(choiceListener.dragController.bookContext.getBookListActivity(), choiceListener.uuidFrom, choiceListener.uuidFrom, String.valueOf(shelf.id), choiceListener.shelfIdFrom)) {
					shelfIds.add(String.valueOf(shelf.id));
				}
			}
		}

		// moveBook passes null for both target fields when the book was dropped on a group header,
		// so that case binds the book to the MINUS_ONE shelf instead.
		if ((choiceListener.uuidTo == null) || (choiceListener.shelfIdTo == null)) {
			choiceListener.dragController.bookContext.getBookDao().bindShelf(choiceListener.dragController.bookContext.getBookListActivity(), choiceListener.uuidFrom, choiceListener.shelfIdFrom, BookshelfStore2.MINUS_ONE);
		} else {
			choiceListener.dragController.bookContext.getBookDao().isDownloaded(choiceListener.dragController.bookContext.getBookListActivity(), choiceListener.uuidFrom, choiceListener.uuidTo, choiceListener.shelfIdFrom, choiceListener.shelfIdTo);
		}
		// The source shelf is always synced and cleaned up, after any shelves collected above.
		shelfIds.add(choiceListener.shelfIdFrom);
		choiceListener.dragController.bookContext.getBookListActivity().refreshData();

		BookListActivity activity = choiceListener.dragController.bookContext.getBookListActivity();
		for (Object shelfObj : shelfIds) {
			String shelfId = (String)shelfObj;

			//移動操作ログ
			BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
			log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfId);
			log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfId);
			BookshelfSyncController record = new BookshelfSyncController(activity, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_SORT, null, log);
			record.syncShelfAndReload();

			// Runs once per collected shelf, the source shelf included, after that shelf's sync.
			choiceListener.dragController.bookContext.getBookListActivity().removeEntry(choiceListener.uuidFrom, shelfId);
		}

	}

}
