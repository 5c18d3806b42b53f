/*
 * onCreateLoader splits the selected books into three deduplicated code lists and passes them,
 * with bookmark and marking stores, to BookListLoader. onLoadFinished reports failure or, on
 * READY, sends book-info requests for the ids gathered by SelectionCallback. Both it and
 * onLoaderReset read the needsReload flag shared with SelectionCallback, and both dismiss the
 * progress indicator.
 */
package jp.galnorex.kreader.android.epub.books;

import model.Book;

import data.BaseRepository;
import data.BookmarkDao;
import data.MarkingRepository;

import tasks.BookListLoader;
import tasks.LoadState;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfEntry;
import jp.galnorex.kreader.android.epub.support.BookInfoRequest;

class BookListActivity$SelectionLoaderCallbacks implements LoaderManager.LoaderCallbacks<LoadState> {
	@Override
	public Loader<LoadState> onCreateLoader(int id, Bundle args) {
		List selected = new ArrayList();
		List unowned = new ArrayList();
		List bookcodes = new ArrayList();

		Iterator iter = this.books.iterator();
		while (iter.hasNext()) {
			Book book = (Book) iter.next();
			// A bookshelf entry adds its raw code to unowned and its normalized key to bookcodes;
			// every other book adds its code only to selected.
			if ((book instanceof BookshelfEntry)) {
				if (!unowned.contains(book.getBookCode())) {
					unowned.add(book.getBookCode());
				}
				String key = this.repository.normalizeKey(book
					.getBookCode());
				// Drop a leading "E"/"e" prefix from the key.
				if ((key.startsWith("E")) || (key.startsWith("e"))) {
					// For example, a normalized key "E123" becomes "123", and a later entry whose
					// normalized key is "e123" is then skipped as a duplicate.
					key = key.substring(1);
				}
				if (!bookcodes.contains(key)) {
					bookcodes.add(key);
				}
				continue;
			}
			if (!selected.contains(book.getBookCode())) {
				selected.add(book.getBookCode());
			}
		}

		// BookListLoader receives the lists by position as selected, unowned, bookcodes; an empty
		// list becomes a zero-length array, not null.
		String[][] parameters = new String[][]{
			(String[]) selected.toArray(new String[0]),
			(String[]) unowned.toArray(new String[0]),
			(String[]) bookcodes.toArray(new String[0])};
		BookmarkDao dao = new BookmarkDao(this.owner.activity.appContext);
		MarkingRepository TirectionDao = new MarkingRepository(this.owner.activity.appContext);
		return new BookListLoader(this.owner.activity, parameters, this.repository, TirectionDao, dao);
	}

	@Override
	public void onLoadFinished(Loader<LoadState> loader, LoadState status) {
		// ERROR gets the parse-error message; every other non-READY state gets the download-error
		// message.
		if (LoadState.READY != status) {
			if (LoadState.ERROR == status)
				new AlertDialog.Builder(this.owner.activity)
					.setMessage(R.string.parse_error_message)
					.setPositiveButton(R.string.ok, null)
					.show();
			else
				new AlertDialog.Builder(this.owner.activity)
					.setMessage(R.string.download_error_message)
					.setPositiveButton(R.string.ok, null)
					.show();
		} else {
			Iterator iter = this.bookIds.iterator();
			while (iter.hasNext()) {
				Long bookId = (Long) iter.next();
				BookInfoRequest.RequestParams params = new BookInfoRequest.RequestParams();
				// Each id is sent as BOOK_ID in both the primary and the secondary parameter maps
				// of its own BOOK_INFO request.
				params.primaryValues.put(BookInfoRequest.ParamKey.BOOK_ID,
					String.valueOf(bookId));
				params.secondaryValues.put(BookInfoRequest.ParamKey.BOOK_ID,
					String.valueOf(bookId));
				BookInfoRequest request = new BookInfoRequest(
					this.owner.activity,
					BookInfoRequest.RequestType.BOOK_INFO,
					BookInfoRequest.RequestKind.ASYNC, null,
					params);
				request.execute();
			}
			// Setting the flag here means a READY result always ends in reloadBookList, even with
			// no ids. refreshList is reached only after a failure with no earlier reload request.
			this.owner.needsReload = true;
		}
		if (this.owner.needsReload)
			this.owner.activity.reloadBookList();
		else
			this.owner.activity.refreshList();
		this.owner.activity.dismissProgress();
	}

	@Override
	public void onLoaderReset(Loader<LoadState> loader) {
		this.owner.activity.dismissProgress();
		if (this.owner.needsReload)
			this.owner.activity.reloadBookList();
	}

	private final BookListActivity$SelectionCallback owner;
	private final List books;
	private final BaseRepository repository;
	private final List bookIds;

	BookListActivity$SelectionLoaderCallbacks(BookListActivity$SelectionCallback owner, List books, BaseRepository repository, List bookIds) {
		this.owner = owner;
		this.books = books;
		this.repository = repository;
		this.bookIds = bookIds;
	}
}
