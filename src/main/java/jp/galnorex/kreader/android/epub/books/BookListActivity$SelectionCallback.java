/*
 * Gathers shelf codes and distinct book ids from a selection, updates the shelf, then starts
 * SelectionLoaderCallbacks with the ids. The needsReload flag set here is read by those callbacks
 * when loading ends.
 */
package jp.galnorex.kreader.android.epub.books;

import model.Book;

import data.BaseRepository;
import data.BookDao;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfEntry;
import jp.galnorex.kreader.android.epub.support.ShelfUtils;

class BookListActivity$SelectionCallback
	implements BookListActivity.SelectionListener {
	final BookListActivity activity;
	boolean needsReload;

	@Override
	public boolean setReloadRequested(boolean requested) {
		// Always returns true; a true flag makes loading end in reloadBookList instead of
		// refreshList.
		this.needsReload = requested;
		return true;
	}

	@Override
	public void collectSelectedBooks(Context context,
									 BaseRepository repository, List books) {
		List owned = new ArrayList();
		List bookIds = new ArrayList();
		Iterator iter = books.iterator();
		while (iter.hasNext()) {
			Book book = (Book) iter.next();
			if (!book.isExcluded(this.activity)) {
				if (!(book instanceof BookshelfEntry))
					owned.add(book.getBookCode());
			}
			// Ids equal to NO_BOOK_ID are skipped and duplicates kept out, while the owned codes
			// above are not deduplicated.
			if (!(BaseRepository.NO_BOOK_ID.equals(book.getBookId()))
				&& !(bookIds.contains(book.getBookId())))
				bookIds.add(book.getBookId());
			if (!(repository instanceof BookDao))
				continue;
			List relatedIds = book.getRelatedIds();
			// A null related list counts as empty. Each related id is parsed as a long, so a
			// non-numeric one throws NumberFormatException before the shelf update and the loader
			// start.
			if (relatedIds == null)
				relatedIds = new ArrayList();
			Iterator iter2 = relatedIds.iterator();
			while (iter2.hasNext()) {
				String relatedId = (String) iter2.next();
				if (bookIds.contains(Long.parseLong(relatedId)))
					continue;
				bookIds.add(Long.valueOf(Long.parseLong(relatedId)));
			}
		}
		if (!owned.isEmpty()) {
			ShelfUtils.updateShelf(this.activity,
				(String[]) owned.toArray(new String[0]));
		}
		this.activity.getSupportLoaderManager()
			.f(2, null, new BookListActivity$SelectionLoaderCallbacks(this,
				books, repository, bookIds)).h();
	}

	BookListActivity$SelectionCallback(BookListActivity activity) {
		this.activity = activity;
		this.needsReload = false;
	}
}
