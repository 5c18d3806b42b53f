/*
 * Keeps three records of where a book sits in step: the _bookshelf_id and _display_order columns
 * of books_local and sample_books_local, the bookshelf_books membership rows, and the
 * separator-joined uuid list in each bookshelves row's _book_ids. The placement calls first work
 * out a display order from a shelf count or from the _book_ids text. They write it to the book's
 * own table, then either rebuild _book_ids from the shelf's listed books or splice the uuid into
 * the list with updateBookIdList. The removal and regrouping calls delete membership rows and
 * rewrite _book_ids. Through reorderShelf and assignDisplayOrders, they also move books that no
 * longer belong to any shelf to the end of the MINUS_ONE shelf. Membership tests match a uuid
 * anywhere inside the _book_ids text with LIKE. The batch entry points wrap their work in one
 * transaction on the shared database, so an exception ends it without marking it successful.
 */
package app.db;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class BookShelfSortDao {

	/**
	 * The one connection every method uses; the class never opens or closes it, so the caller
	 * keeps ownership.
	 */
	private final SQLiteDatabase database;

	public BookShelfSortDao(SQLiteDatabase database) {
		this.database = database;
	}

	// update bookshelf and display_order in the database for a book entry
	private void moveBook(final BookInfoSource book, final long shelfId, final int displayOrder) {
		// Any book that is not a BookEntry is stored in books_local, and a BookEntry in
		// sample_books_local. In both branches getTimestamp() is passed on as the book's old shelf
		// id; findBookEntry and placeUuidInShelf store the shelf id in that field.
		final boolean bizBook = !(book instanceof BookEntry);

		if (bizBook) {
			database.execSQL(" UPDATE books_local SET _bookshelf_id = ?, _display_order = ? "
					+ " WHERE _uuid = ? ", new Object[] { Long.valueOf(shelfId), Integer.valueOf(displayOrder),
							book.getVersion() });

			// Goes through bookshelf_books: after the row update, the book's membership row is
			// updated or inserted and _book_ids is rebuilt from the shelf's listing.
			insertBookIntoShelf(book.getVersion(), book.getTimestamp(), shelfId, displayOrder);
		} else {
			database.execSQL(" UPDATE sample_books_local SET _bookshelf_id = ?, _display_order = ? "
					+ " WHERE _uuid = ? ", new Object[] { Long.valueOf(shelfId), Integer.valueOf(displayOrder),
							book.getVersion() });

			insertBookIntoShelf(book.getVersion(), book.getTimestamp(), shelfId, displayOrder);
		}
	}

	/**
	 * Edits _book_ids directly instead of through bookshelf_books. The uuid is first taken out of
	 * the old shelf's list when the shelf changes. It is then moved within, or inserted into, the
	 * new shelf's list at displayOrder.
	 */
	private void placeBook(String uuid, long oldShelfId, long newShelfId, int displayOrder) {
		if (oldShelfId != newShelfId) {
			removeBookFromShelf(uuid, oldShelfId);
		}

		// The check runs after the removal, so when the old and new shelf differ the target list
		// no longer holds the uuid unless it was already there.
		boolean existsInTarget = containsBook(uuid, newShelfId);

		if (existsInTarget) {
			updateBookshelfEntry(uuid, newShelfId, displayOrder);
		} else {
			insertBookEntry(uuid, newShelfId, displayOrder);
		}
	}

	private void updateBookshelfEntry(final String uuid, final long bookshelfId, final int displayOrder) {
		// Shelves MINUS_ONE and ZERO have no _book_ids list to edit here, so the call only logs.
		if (BookshelfStore2.MINUS_ONE == bookshelfId || BookshelfStore2.ZERO == bookshelfId) {
			KReaderLog.debug("[BookSortDAO] SKIP update uuid:" + uuid + " to bookshelf:" + bookshelfId + " at No:" + displayOrder);
			return;
		}

		final Cursor bookIdCursor = database.rawQuery(
				"SELECT _book_ids,_id " //
						+ " FROM  " //
						+ "  bookshelves " //
						+ " WHERE  " //
						+ "  _book_ids LIKE '%' || ? || '%' " //
						+ "  AND  _id = ?",
				new String[] { uuid, String.valueOf(bookshelfId) });

		String bookIds;
		try {
			final int count = bookIdCursor.getCount();
			if (count == 0) {
				// Unlike removeBookFromShelf, a missing row is an error here, because the caller
				// has just checked that the uuid is present.
				throw new SQLException("failed to update bookshelves row");
			}

			bookIdCursor.moveToFirst();

			bookIds = bookIdCursor.getString(bookIdCursor.getColumnIndex("_book_ids"));
		} finally {
			bookIdCursor.close();
		}

		// With delete false and the uuid already in the list, updateBookIdList removes it and
		// re-inserts it, so this is a move. For example, list [a, b, c], uuid a, order 2: [b, c]
		// has size 2, diff 0, so a is added at index 2, giving [b, c, a].
		String newIds = updateBookIdList(bookshelfId, bookIds, uuid, displayOrder, false);

		ContentValues contentValues = new ContentValues();
		contentValues.put("_book_ids", newIds);
		// The WHERE clause repeats the LIKE test, so a row whose list lost the uuid between the
		// read and this write updates nothing and raises the exception below.
		final int affectedRows = database.update("bookshelves", contentValues,
				"_book_ids LIKE '%' || ? || '%' AND _id = ?", new String[] { uuid, String.valueOf(bookshelfId) });

		if (affectedRows == 0) {
			throw new SQLException("failed to update " + "bookshelves" + " row");
		}

		if (KReaderLog.enabled) {
			KReaderLog.debug("[BookSortDAO] update uuid:" + uuid + " in bookshelf:" + bookshelfId + " to new No:" + displayOrder);
		}
	}

	/**
	 * Rebuilds the whole _book_ids text for the shelf from the current book listing, rather than
	 * editing one uuid in place.
	 */
	private void refreshBookIds(final String uuid, final long bookshelfId) {
		if (BookshelfStore2.MINUS_ONE == bookshelfId || BookshelfStore2.ZERO == bookshelfId) {
			KReaderLog.debug("[BookSortDAO] SKIP update uuid:" + uuid + " to bookshelf:" + bookshelfId);
			return;
		}

		try {
			String newBookIds = buildBookIds(bookshelfId);

			KReaderLog.debug("[BookSortDAO] updateBookIds newBookIds:" + newBookIds);

			BookshelfDao2 dao2 = new BookshelfDao2(database);
			dao2.updateBookIds(String.valueOf(bookshelfId), newBookIds);
		} catch (NullPointerException ex) {
			KReaderLog.error("[BookSortDAO] updateBookIds uuid:" + uuid + " to bookshelf:" + bookshelfId);
		}
	}

	/**
	 * Counts the shelves whose _book_ids text contains the uuid as a substring;
	 * assignDisplayOrders uses this to decide whether a book still belongs to some shelf.
	 */
	private int countBookshelvesWith(final String uuid) {
		Cursor cursor = database.rawQuery("SELECT COUNT(*) "//
				+ " FROM bookshelves "//
				+ "WHERE _book_ids LIKE '%' || ? || '%' ", new String[] { uuid });

		cursor.moveToFirst();
		try {
			int count = cursor.getInt(0);
			return count;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Reads the highest display order among books_local rows on the MINUS_ONE shelf;
	 * assignDisplayOrders counts up from it to append books at the end.
	 */
	private long getMaxDisplayOrder() {
		final String sql = "SELECT MAX(_display_order)  " //
				+ " FROM books_local " //
				+ " WHERE _bookshelf_id = " + BookshelfStore2.MINUS_ONE;

		Cursor cursor = database.rawQuery(sql, new String[] {});

		cursor.moveToFirst();
		try {
			final int maxDisplayOrder = cursor.getInt(0);
			return maxDisplayOrder;
		} finally {
			cursor.close();
		}
	}

	private void removeBookFromShelf(final String uuid, final long bookshelfId) {
		// MINUS_TWO is skipped here as well as MINUS_ONE and ZERO, so removal leaves those lists
		// untouched.
		if (BookshelfStore2.MINUS_ONE == bookshelfId || BookshelfStore2.MINUS_TWO == bookshelfId
				|| BookshelfStore2.ZERO == bookshelfId) {
			KReaderLog.debug("[BookSortDAO] SKIP delete uuid:" + uuid + " to bookshelf:" + bookshelfId);
			return;
		}

		final Cursor bookIdCursor = database.rawQuery(
				"SELECT _book_ids,_id " //
						+ " FROM  " //
						+ "  bookshelves " //
						+ " WHERE  " //
						+ "  _book_ids LIKE '%' || ? || '%' " //
						+ "  AND  _id = ?",
				new String[] { uuid, String.valueOf(bookshelfId) });

		String bookIds;
		try {
			final int count = bookIdCursor.getCount();
			if (count == 0) {
				// If the shelf's list does not hold the uuid there is nothing to remove, and the
				// call returns quietly.
				return;
			}

			bookIdCursor.moveToFirst();

			bookIds = bookIdCursor.getString(bookIdCursor.getColumnIndex("_book_ids"));
		} finally {
			bookIdCursor.close();
		}

		// delete is true, so the displayOrder of 0 is not used; the uuid's exact list entry is
		// dropped and the rest are joined again in their old order.
		String newIds = updateBookIdList(bookshelfId, bookIds, uuid, 0, true);

		ContentValues contentValues = new ContentValues();
		contentValues.put("_book_ids", newIds);
		final int affectedRows = database.update("bookshelves", contentValues,
				"_book_ids LIKE '%' || ? || '%' AND _id = ?", new String[] { uuid, String.valueOf(bookshelfId) });

		if (affectedRows == 0) {
			throw new SQLException("failed to delete " + "bookshelves" + " row");
		}

		if (KReaderLog.enabled) {
			KReaderLog.debug("[BookSortDAO] delete uuid:" + uuid + " from bookshelf:" + bookshelfId);
		}
	}

	private String buildBookIds(final long bookshelfId) {
		BookshelfDao2 dao2 = new BookshelfDao2(database);
		// The shelf's stored sort setting is passed to listBooksOnShelf, so the rebuilt list
		// follows the order the shelf is shown in.
		BookshelfDao2.ShelfOrder shelfOrder = dao2.getOrderPair(bookshelfId);

		BookDatabase bookStorage = new BookDatabase(database);

		StringBuilder bookIds = new StringBuilder();

		List<BookInfoSource> books = bookStorage.listBooksOnShelf(bookshelfId, shelfOrder.getOrder(),
				shelfOrder.getOrderPrev(), false);
		final int bookCount = books.size();

		// 0を処理しないために、負数や0は除外
		if (bookCount > 0) {
			// Each uuid is followed by the separator; the trailing one is trimmed below before
			// the text is returned.
			for (BookInfoSource entry : books) {
				bookIds.append(entry.getVersion());

				bookIds.append(AppStrings.ID_SEPARATOR);
			}
		} else {
			// A shelf with no listed books gets an empty string.
			return bookIds.toString();
		}

		String temp = bookIds.toString();
		boolean bExtraIdSeparator = temp.endsWith(AppStrings.ID_SEPARATOR);
		if (bExtraIdSeparator) {
			// Removes the last character of the builder, which is the separator appended after the
			// final uuid.
			temp = bookIds.substring(0, bookIds.length() - 1);
		} else {
			temp = bookIds.substring(0, bookIds.length());
		}

		return temp;
	}

	private String updateBookIdList(final long bookshelfId, String bookIds, final String uuid,
			final int displayOrder, final boolean delete) {
		// Returns null for an empty uuid, and for an insert with a negative displayOrder.
		// Otherwise it returns the new joined text; callers write it back as it is.
		if (EpubTextUtils.isNullOrEmpty(uuid)) {
			return null;
		}
		final String separator = AppStrings.ID_SEPARATOR;

		if (!delete) {
			if (displayOrder < 0) {
				KReaderLog.error("[BookSortDAO] getBookIds displayOrder:" + displayOrder + " not valid. 書籍の並び順の値が不正!!!");
				return null;
			}
		}

		List<String> found = null;
		String newIds = "";

		if (EpubTextUtils.isNullOrEmpty(bookIds)) {
			found = new ArrayList<String>();
			bookIds = "";
		} else {
			// The stored text is split into a mutable list so entries can be removed and inserted
			// by index; newIds starts as the old text, so a delete that finds nothing returns it
			// unchanged.
			found = new ArrayList<String>(Arrays.asList(bookIds.split(separator)));
			newIds = bookIds;
		}

		// The presence test is a substring match, but List.remove only drops an entry equal to the
		// whole uuid. A uuid that merely appears inside another id therefore leaves the list as it
		// was.
		if (delete || bookIds.contains(uuid)) {
			boolean isFound = bookIds.contains(uuid);
			if (isFound) {
				found.remove(uuid);

				newIds = EpubTextUtils.joinStrings(found.toArray(new String[] {}), separator);

				if (KReaderLog.enabled) {
					KReaderLog.debug("[BookSortDAO][getBookIds] delete uuid:" + uuid + " at bookshelf:" + bookshelfId
							+ " from book_ids:" + bookIds);

					KReaderLog.debug("[BookSortDAO][getBookIds] delete uuid:" + uuid + " at bookshelf:" + bookshelfId
							+ " to book_ids:" + newIds);
				}
			} else {
				if (KReaderLog.enabled) {
					KReaderLog.debug("[BookSortDAO][getBookIds] ERROR not found while delete uuid:" + uuid
							+ " at bookshelf:" + bookshelfId + " from book_ids:" + bookIds);
				}
			}
		}

		if (!delete) {
			// The insert position comes from diff. Above the list size, the uuid is appended.
			// Below it, the uuid goes in at displayOrder. Equal to the size, it is also appended.
			// With 3 entries, order 5 lands at index 3 and order 1 at index 1.
			int diff = displayOrder - found.size();
			if (diff > 0) {
				KReaderLog.warn("[BookSortDAO][getBookIds] displayOrder:" + displayOrder + " 値不正、挿入位置を一番最後に見直す。");

				// 挿入位置が順序+1以上の場合、順序の次に追加
				int index = found.size();
				if (index < 0) {
					index = 0;
				}

				// Appending keeps List.add from throwing IndexOutOfBoundsException when the
				// requested order runs past the end.
				found.add(index, uuid);
			} else {
				if (diff < 0) {
					int index = 0;

					if (displayOrder >= 0) {
						index = displayOrder;
					}

					found.add(index, uuid);
				} else {
					// 通常の順序挿入の場合
					found.add(displayOrder, uuid);
				}
			}

			// The re-joined list is rebuilt with the same separator used by split above.
			newIds = EpubTextUtils.joinStrings(found.toArray(new String[] {}), separator);

			if (KReaderLog.enabled) {
				KReaderLog.debug("[BookSortDAO][getBookIds] add uuid:" + uuid + " at bookshelf:" + bookshelfId
						+ " from book_ids:" + bookIds);

				KReaderLog.debug("[BookSortDAO][getBookIds] add uuid:" + uuid + " at bookshelf:" + bookshelfId
						+ " to book_ids:" + newIds);
			}
		}

		return newIds;
	}

	private void insertBookIntoShelf(final String uuid, final long oldShelfId, final long newShelfId,
			final int displayOrder) {
		// A book moving between shelves is first dropped from the old shelf's _book_ids list.
		if (oldShelfId != newShelfId) {
			removeBookFromShelf(uuid, oldShelfId);
		}

		boolean existsInTarget = containsBook(uuid, newShelfId);
		BookshelfDao dao1;
		BookshelfDao.BookRecord bookRecord;

		// A book already listed in the target shelf has its membership display order reset to 0
		// through BookshelfDao; a new one gets a fresh membership row.
		if (existsInTarget) {
			bookRecord = new BookshelfDao.BookRecord();
			bookRecord.setDisplayOrder(0);
			bookRecord.setId(newShelfId);
			bookRecord.setUuid(uuid);

			dao1 = new BookshelfDao(database);
			dao1.updateDisplayOrder(bookRecord);

			refreshBookIds(uuid, newShelfId);
		} else {
			// The MINUS_ONE shelf gets no bookshelf_books row, so a book moved there without a
			// listing stops here.
			if (BookshelfStore2.MINUS_ONE == newShelfId) {
				return;
			}

			dao1 = new BookshelfDao(database);
			// The new row takes one below the shelf's smallest display order. For example, a
			// minimum of 3 gives 2, which places it ahead of every current entry.
			final long minDisplayOrder = dao1.getMinDisplayOrder(newShelfId) - 1;

			bookRecord = new BookshelfDao.BookRecord();
			bookRecord.setId(newShelfId);
			bookRecord.setUuid(uuid);
			bookRecord.setBookType(AppStrings.BOOK_TYPE);
			bookRecord.setEmptyBookFlag(AppStrings.EMPTY_BOOK_FLAG);
			bookRecord.setAddBookAt(System.currentTimeMillis());
			bookRecord.setDisplayOrder((int) minDisplayOrder);

			dao1 = new BookshelfDao(database);
			dao1.insertBook(bookRecord);

			// Both branches finish by rebuilding _book_ids, so the text list reflects the
			// membership change.
			refreshBookIds(uuid, newShelfId);
		}
	}

	/* package */void placeBookInShelf(final BookInfoSource book, final long shelfId) {

		// count up display order for the target bookshelf, to calc the biggest
		// display order
		String request = " SELECT COUNT(_id) " //
				+ " FROM ( SELECT _id " //
				+ " FROM books_local " //
				+ "WHERE _bookshelf_id = ? " //
				+ " UNION " //
				+ " SELECT _id " //
				+ " FROM sample_books_local " //
				+ "WHERE _bookshelf_id = ? )";
		// The count of books on the shelf across both tables is the starting display order. For a
		// shelf other than MINUS_ONE, that cursor is replaced below by a read of the shelf's
		// _book_ids. With 4 books on MINUS_ONE, the new order is 4, the next slot after them.
		String[] args = { Long.toString(shelfId), Long.toString(shelfId) };

		Cursor cursor = database.rawQuery(request, args);

		if (BookshelfStore2.MINUS_ONE != shelfId) {
			// The count cursor is closed before the variable is reassigned, so only the second
			// cursor is left for the finally block to close.
			cursor.close();

			request = " SELECT 0 AS DUMMY_DISPLAY_ORDER , _book_ids FROM bookshelves WHERE _id = ? ";
			args = new String[] { Long.toString(shelfId) };

			cursor = database.rawQuery(request, args);
		}

		try {
			int count = cursor.getCount();

			int newDisplayOrder = 0;

			// When the shelf row is missing, count is 0 and the order stays 0.
			if (count != 0) {
				cursor.moveToFirst();

				newDisplayOrder = cursor.getInt(0);

				if (BookshelfStore2.MINUS_ONE != shelfId) {
					// book_idsの入れた状態から書棚の新しいdisplay_orderを計算する
					final String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));

					// The order for a named shelf comes from indexOfBookId on its _book_ids text
					// with no uuid; the constant 0 column read just above is overwritten.
					int order = EpubTextUtils.indexOfBookId(bookIds, null, shelfId);

					newDisplayOrder = order;
				}
			}

			// merge into the table
			updateBookDisplayOrder(book, shelfId, newDisplayOrder);
		} finally {
			cursor.close();
		}
	}

	/* package */void placeUuidInShelf(final String uuid, final long shelfId) {

		// count up display order for the target bookshelf, to calc the biggest
		// display order
		String request = " SELECT COUNT(_id) " //
				+ " FROM ( SELECT _id " //
				+ " FROM books_local " //
				+ "WHERE _bookshelf_id = ? " //
				+ " UNION " //
				+ " SELECT _id " //
				+ " FROM sample_books_local " //
				+ "WHERE _bookshelf_id = ? )";
		// Computes the display order the same way as placeBookInShelf, but works from a bare uuid
		// instead of a book object.
		String[] args = { Long.toString(shelfId), Long.toString(shelfId) };

		Cursor cursor = database.rawQuery(request, args);

		if (BookshelfStore2.MINUS_ONE != shelfId) {
			cursor.close();

			request = " SELECT 0 AS DUMMY_DISPLAY_ORDER , _book_ids FROM bookshelves WHERE _id = ? ";
			args = new String[] { Long.toString(shelfId) };

			cursor = database.rawQuery(request, args);
		}

		try {
			int count = cursor.getCount();

			int newDisplayOrder = 0;

			if (count != 0) {
				cursor.moveToFirst();

				newDisplayOrder = cursor.getInt(0);

				if (BookshelfStore2.MINUS_ONE != shelfId) {
					// book_idsの入れた状態から書棚の新しいdisplay_orderを計算する
					final String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));

					int order = EpubTextUtils.indexOfBookId(bookIds, null, shelfId);

					newDisplayOrder = order;
				}
			}

			BookInfoSource entry = new BookRecord(uuid);
			// The shelf id is stored as the timestamp, which updateBookDisplayOrder passes on as
			// the old shelf, so the old and new shelf match and no removal happens.
			entry.setTimestamp(shelfId);

			// merge into the table
			updateBookDisplayOrder(entry, shelfId, newDisplayOrder);
		} finally {
			cursor.close();
		}
	}

	/* package */void placeBookAt(final BookInfoSource book, final long shelfId) {
		// count up display order for the target bookshelf, to calc the biggest
		// display order
		String request = " SELECT COUNT(_id) " //
				+ " FROM ( SELECT _id " //
				+ " FROM books_local " //
				+ "WHERE _bookshelf_id = ? " //
				+ " UNION " //
				+ " SELECT _id " //
				+ " FROM sample_books_local " //
				+ "WHERE _bookshelf_id = ? )";
		// Same order calculation as placeBookInShelf; the result goes to moveBook, which updates
		// the row without its own transaction.
		String[] args = { Long.toString(shelfId), Long.toString(shelfId) };

		Cursor cursor = database.rawQuery(request, args);

		if (BookshelfStore2.MINUS_ONE != shelfId) {
			cursor.close();

			request = " SELECT 0 AS DUMMY_DISPLAY_ORDER , _book_ids FROM bookshelves WHERE _id = ? ";
			args = new String[] { Long.toString(shelfId) };

			cursor = database.rawQuery(request, args);
		}

		try {
			int count = cursor.getCount();

			int newDisplayOrder = 0;

			if (count != 0) {
				cursor.moveToFirst();

				newDisplayOrder = cursor.getInt(0);

				if (BookshelfStore2.MINUS_ONE != shelfId) {
					// book_idsの入れた状態から書棚の新しいdisplay_orderを計算する
					final String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));

					int order = EpubTextUtils.indexOfBookId(bookIds, null, shelfId);

					newDisplayOrder = order;
				}
			}

			moveBook(book, shelfId, newDisplayOrder);

		} finally {
			cursor.close();
		}
	}

	/* package */void placeBookByDisplayOrder(final BookInfoSource book, final long shelfId) {
		// count up display order for the target bookshelf, to calc the biggest
		// display order
		String request = " SELECT COUNT(_id) " //
				+ " FROM ( SELECT _id " //
				+ " FROM books_local " //
				+ "WHERE _bookshelf_id = ? " //
				+ " UNION " //
				+ " SELECT _id " //
				+ " FROM sample_books_local " //
				+ "WHERE _bookshelf_id = ? )";
		// Same order calculation again; moveBookToShelf then splices the uuid into _book_ids at
		// that position instead of rebuilding the list.
		String[] args = { Long.toString(shelfId), Long.toString(shelfId) };

		Cursor cursor = database.rawQuery(request, args);

		if (BookshelfStore2.MINUS_ONE != shelfId) {
			cursor.close();

			request = " SELECT 0 AS DUMMY_DISPLAY_ORDER , _book_ids FROM bookshelves WHERE _id = ? ";
			args = new String[] { Long.toString(shelfId) };

			cursor = database.rawQuery(request, args);
		}

		try {
			int count = cursor.getCount();

			int newDisplayOrder = 0;

			if (count != 0) {
				cursor.moveToFirst();

				newDisplayOrder = cursor.getInt(0);

				if (BookshelfStore2.MINUS_ONE != shelfId) {
					// book_idsの入れた状態から書棚の新しいdisplay_orderを計算する
					final String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));

					int order = EpubTextUtils.indexOfBookId(bookIds, null, shelfId);

					newDisplayOrder = order;
				}
			}

			moveBookToShelf(book, shelfId, newDisplayOrder);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same as moveBook, except that placeBook edits _book_ids at newDisplayOrder, where moveBook
	 * goes through the bookshelf_books rows.
	 */
	void moveBookToShelf(final BookInfoSource book, final long shelfId, final int newDisplayOrder) {
		final boolean bizBook = !(book instanceof BookEntry);

		if (bizBook) {
			database.execSQL(" UPDATE books_local SET _bookshelf_id = ?, _display_order = ? "
					+ " WHERE _uuid = ? ", new Object[] { Long.valueOf(shelfId), Integer.valueOf(newDisplayOrder),
					book.getVersion() });

			placeBook(book.getVersion(), book.getTimestamp(), shelfId, newDisplayOrder);
		} else {
			database.execSQL(" UPDATE sample_books_local SET _bookshelf_id = ?, _display_order = ? "
					+ " WHERE _uuid = ? ", new Object[] { Long.valueOf(shelfId), Integer.valueOf(newDisplayOrder),
					book.getVersion() });

			placeBook(book.getVersion(), book.getTimestamp(), shelfId, newDisplayOrder);
		}
	}

	public void updateShelfOrder(final String order, final String orderPrv, final String id) {
		// Stores the shelf's sort setting; all three values are bound as strings.
		database.execSQL(" UPDATE bookshelves SET _order = ? , _order_prev = ? " //
				+ " WHERE _id = ? ", new String[] { order, orderPrv, id });
	}

	/* package */void updateBookShelfRef(final String uuid, final String bookshelfId, final String displayOrder) {
		// The shelf id and display order are bound as text; sample_books_local is not touched.
		database.execSQL(" UPDATE books_local SET _bookshelf_id = ? ," + "_display_order = ? " + " WHERE _uuid = ? ",
				new Object[] { bookshelfId, displayOrder, uuid });
	}

	/**
	 * Applies one shelf's membership changes in a fixed order. First it deletes the rows for the
	 * removed uuids, then adds rows for the new ones, then rewrites _book_ids and
	 * _last_add_book_at from BookshelfDao, and finally reorders the shelf when notify is set.
	 */
	public void updateShelfBooks(final boolean notify, final long shelfId, LinkedList appBooks,
			LinkedList deletedBooks, final BookshelfDao bookshelfDao) {
		// update bookshelf_books table
		final int deletingBookCount = deletedBooks.size();
		if (deletingBookCount > 0) {
			// compile a statement
			SQLiteStatement statement = database.compileStatement(//
					" DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? ");

			try {

				// remove books from the store
				for (Object uuid : deletedBooks) {
					// set uuid
					statement.bindString(1, (String) uuid);

					// set bookshelf id
					statement.bindLong(2, shelfId);

					// execute and forget
					statement.executeUpdateDelete();
				}
			} finally {
				statement.close();
			}
		}

		// update bookshelf_books table
		final int insertingBookCount = appBooks.size();
		if (insertingBookCount > 0) {
			// New books get orders below the current minimum. For example, a minimum of 5 makes
			// firstDisplayOrder 4, so the first inserted book gets 3 and the next 2.
			long firstDisplayOrder = bookshelfDao.getMinDisplayOrder(shelfId);
			firstDisplayOrder = firstDisplayOrder - 1;

			SQLiteStatement updateStatement = database.compileStatement(//
					" UPDATE books_local SET _bookshelf_id = ? "//
							+ " WHERE _uuid = ? ");

			SQLiteStatement countStatement = database.compileStatement(//
					" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");

			SQLiteStatement insertStatement = database.compileStatement(//
					" INSERT INTO bookshelf_books (_id, _uuid, _book_type, _empty_book_flag, _add_book_at, _display_order) "//
							+ "VALUES ((?), (?), (?), (?), (?), (?))");

			try {
				// get the current time
				final long currentTimeMillis = System.currentTimeMillis();
				int index = 0;

				// add books into the store
				for (Object uuid : appBooks) {
					// set bookshelf id
					updateStatement.bindLong(1, shelfId);

					// set uuid
					String stringuuid = (String) uuid;
					updateStatement.bindString(2, stringuuid);

					// The books_local shelf id is set even for a book that the count check below
					// then skips.
					updateStatement.executeUpdateDelete();

					// skip books already registered in the bookshelf
					{
						// set uuid
						countStatement.bindString(1, stringuuid);

						// set bookshelf id
						countStatement.bindLong(2, shelfId);

						final long simpleQueryForLong = countStatement.simpleQueryForLong();

						if (simpleQueryForLong != 0) {
							// Skipping happens before ++index, so books that are already members
							// do not use up a display order.
							continue;
						}
					}

					// set bookshelf id
					insertStatement.bindLong(1, shelfId);

					// set uuid
					insertStatement.bindString(2, stringuuid);

					// set book type
					insertStatement.bindString(3, AppStrings.BOOK_TYPE);

					// set default flag
					insertStatement.bindString(4, AppStrings.EMPTY_BOOK_FLAG);

					// set the current time
					insertStatement.bindLong(5, currentTimeMillis);

					// set display order
					insertStatement.bindLong(6, firstDisplayOrder - (++index));

					// execute and forget
					insertStatement.executeInsert();
				}
			} finally {
				updateStatement.close();
				countStatement.close();
				insertStatement.close();
			}
		}

		// update bookshelves table
		database.execSQL(" UPDATE bookshelves SET _book_ids = ? ," + "_last_add_book_at = ? " + " WHERE _id = ? ",
				new Object[] { bookshelfDao.getBookIdsString(shelfId), System.currentTimeMillis(), shelfId });

		if (notify) {
			reorderShelf(String.valueOf(shelfId));
		}
	}

	public void updateAllShelves(final boolean notify, HashMap shelfBooks, HashMap shelfDeletedBooks,
			final BookshelfDao bookshelfDao) {
		// All shelves are changed in one transaction; a failure, including a shelf key that is not
		// a number, undoes every shelf.
		database.beginTransaction();
		try {

		Iterator iterator = shelfBooks.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String bookshelfId = (String) entry.getKey();

			LinkedList deletedBooks = (LinkedList) shelfDeletedBooks.get(bookshelfId);
			if (deletedBooks == null) {
				deletedBooks = new LinkedList();
			}
			updateShelfBooks(notify, Long.parseLong(bookshelfId), (LinkedList) entry.getValue(), deletedBooks,
					bookshelfDao);
		}

		// This second pass covers only shelves that appear in the deleted map alone; shelves also
		// in shelfBooks were already handled, with their deletions, in the first loop.
		Iterator removedIterator = shelfDeletedBooks.entrySet().iterator();
		while (removedIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) removedIterator.next();
			String bookshelfId = (String) entry.getKey();

			LinkedList appBooks = (LinkedList) shelfBooks.get(bookshelfId);
			if (appBooks == null) {
				appBooks = new LinkedList();
				updateShelfBooks(notify, Long.parseLong(bookshelfId), appBooks, (LinkedList) entry.getValue(),
						bookshelfDao);
			}
		}

		database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	void shiftDisplayOrders(final int fromDisplayOrder, final Long bookshelfId) {

		// Zero or a negative shift is a no-op. A positive value is added to every book on the
		// shelf in both tables; it is written into the SQL text as a number.
		if (fromDisplayOrder <= 0) {
			return;
		} else {
			String sql = " UPDATE books_local SET _display_order = _display_order + " + fromDisplayOrder //
					+ " WHERE _bookshelf_id = ? ";
			database.execSQL(sql, new String[] { bookshelfId.toString() });

			sql = " UPDATE sample_books_local SET _display_order = _display_order + " + fromDisplayOrder //
					+ " WHERE _bookshelf_id = ? ";
			database.execSQL(sql, new String[] { bookshelfId.toString() });
			return;
		}
	}

	/*
	 * Books that belong to a bookshelf get that bookshelf id; the others are put
	 * at the end of books_local's display order.
	 */
	/* package */void assignDisplayOrders(final boolean notify, ArrayList uuids) {

		// Books with no shelf are appended after the current maximum on MINUS_ONE. For example, a
		// maximum of 7 and three such uuids give orders 8, 9 and 10.
		long newBookDisplayOrder = getMaxDisplayOrder();

		String sql = " UPDATE books_local SET _bookshelf_id = " + BookshelfStore2.MINUS_ONE + " "
				+ ",_display_order = ? " + " WHERE _uuid = ? ";

		database.beginTransaction();
		try {

		for (Object uuidObj : uuids) {
			String uuid = (String) uuidObj;
			// With notify set, the shelf lookup is skipped and every uuid is sent to MINUS_ONE.
			if (!notify) {
				int bookshelfCount = countBookshelvesWith(uuid);

				if (1 <= bookshelfCount) {
					// findShelfIds has no ORDER BY, so the query does not fix which matching shelf
					// comes first; only books_local's shelf id changes, and the display order is
					// left as it was.
					List<String> shelfIds = findShelfIds(uuid);

					// only the first bookshelf found is applied
					for (String shelfId : shelfIds) {
						Object[] updateArgs = new Object[] { shelfId, uuid };

						String updateSql = " UPDATE books_local " //
								+ "SET _bookshelf_id = ? " //
								+ "WHERE _uuid = ? ";

						database.execSQL(updateSql, updateArgs);
						break;
					}

					continue;
				}
			}

			newBookDisplayOrder++;

			Object[] args = { newBookDisplayOrder, uuid };

			database.execSQL(sql, args);
		}

		database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/*
	 * decrement display order after fromDisplayOrder
	 */
	void decrementDisplayOrders(final int fromDisplayOrder, final Long bookshelfId) {
		// Closes the gap left at fromDisplayOrder: every book on the shelf with a larger order
		// moves down by one, in both tables, within one transaction.
		String request = " UPDATE books_local SET _display_order = _display_order - 1 WHERE _bookshelf_id = ? "
				+ " AND _display_order > ?";
		database.beginTransaction();

		try {
			SQLiteStatement statement = database.compileStatement(request);

			statement.bindString(1, String.valueOf(bookshelfId));
			statement.bindString(2, String.valueOf(fromDisplayOrder));
			statement.execute();
			statement.close();

			statement = database.compileStatement(" UPDATE sample_books_local SET _display_order = _display_order - 1 "
					+ "WHERE _bookshelf_id = ? " + " AND _display_order > ?");

			statement.bindString(1, String.valueOf(bookshelfId));
			statement.bindString(2, String.valueOf(fromDisplayOrder));
			statement.execute();
			statement.close();

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * True when the shelf's _book_ids text contains the uuid anywhere as a substring, not only as
	 * a whole entry.
	 */
	public boolean containsBook(String uuid, long bookshelfId) {
		final Cursor cursor = database.rawQuery("SELECT  " //
				+ "  COUNT(1) " //
				+ " FROM  " //
				+ "  bookshelves " //
				+ " WHERE  " //
				+ "  _book_ids LIKE '%' || ? || '%' " //
				+ "  AND  _id = ?", new String[] { uuid, String.valueOf(bookshelfId) });

		cursor.moveToFirst();

		boolean bResult = false;

		int count = 0;

		try {
			count = cursor.getInt(0);
		} finally {
			cursor.close();
		}

		if (count > 0) {
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Returns null when the shelf does not list the uuid. Otherwise it returns a BookRecord whose
	 * timestamp holds the shelf id and whose chapter count holds the uuid's position from
	 * indexOfBookId.
	 */
	public BookInfoSource findBookEntry(String uuid, long bookshelfId) {
		final Cursor cursor = database.rawQuery("SELECT _book_ids,_id " //
				+ " FROM  " //
				+ "  bookshelves " //
				+ " WHERE  " //
				+ "  _book_ids LIKE '%' || ? || '%' " //
				+ "  AND  _id = ?", new String[] { uuid, String.valueOf(bookshelfId) });

		try {
			final int count = cursor.getCount();
			if (count == 0) {
				return null;
			}

			cursor.moveToFirst();

			BookInfoSource dto = new BookRecord(uuid);

			final long shelfId = cursor.getLong(cursor.getColumnIndex("_id"));
			dto.setTimestamp(shelfId);

			final String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));
			final int displayOrder = EpubTextUtils.indexOfBookId(bookIds, uuid, bookshelfId);
			dto.setChapterCount(displayOrder);

			return dto;
		} finally {
			cursor.close();
		}
	}

	/* package */String[] getUuidsInShelf(final Long bookshelfId) {
		// Lists the shelf's uuids from bookshelf_books rows with _empty_book_flag 2, newest
		// addition first; when nothing matches it logs an error and returns an empty array.
		List<String> uuids = new ArrayList<String>();
		final Cursor cursor = database.rawQuery(//
				"SELECT _uuid " //
						+ " FROM bookshelf_books "//
						+ "WHERE _id = ? " //
						+ "      AND _empty_book_flag = 2 " //
						+ " ORDER BY _add_book_at DESC ", //
				new String[] { String.valueOf(bookshelfId) });

		try {
			final int rowCount = cursor.getCount();
			if (rowCount == 0) {
				KReaderLog.error("not found bookshelves row");
				String[] empty = {};
				return empty;
			}

			while (cursor.moveToNext()) {
				String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));

				uuids.add(uuid);
			}
		} finally {
			cursor.close();
		}

		return uuids.toArray(new String[uuids.size()]);
	}

	String[] getBookIdsOf(final Long bookshelfId) {
		final Cursor cursor = database.rawQuery(//
				"SELECT _book_ids " //
						+ " FROM bookshelves " //
						+ " WHERE _id = ?",
				new String[] { String.valueOf(bookshelfId) });

		String bookIds = null;
		try {
			final int rowCount = cursor.getCount();
			if (rowCount == 0) {
				KReaderLog.error("not found bookshelves row");
				String[] empty = {};
				return empty;
			}

			cursor.moveToFirst();
			bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));
		} finally {
			cursor.close();
		}

		// A missing row or a null column gives an empty array. An empty string is split by
		// String.split into one empty element, not into no elements.
		if (bookIds != null) {
			return bookIds.split(AppStrings.ID_SEPARATOR);
		} else {
			String[] empty = {};
			return empty;
		}
	}

	/* package */String[] getUuidsByDisplayOrder(final Long bookshelfId) {
		// Same selection as getUuidsInShelf, sorted by display order from highest to lowest.
		List<String> uuids = new ArrayList<String>();
		final Cursor cursor = database.rawQuery(//
				"SELECT _uuid " //
						+ " FROM bookshelf_books "//
						+ "WHERE _id = ? " //
						+ "      AND _empty_book_flag = 2 " //
						+ " ORDER BY _display_order DESC ", //
				new String[] { String.valueOf(bookshelfId) });

		try {
			final int rowCount = cursor.getCount();
			if (rowCount == 0) {
				KReaderLog.error("not found bookshelves row");
				String[] empty = {};
				return empty;
			}

			while (cursor.moveToNext()) {
				String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));

				uuids.add(uuid);
			}
		} finally {
			cursor.close();
		}

		return uuids.toArray(new String[uuids.size()]);
	}

	void incrementDisplayOrders(Long bookshelfId) {
		// Shifts every book on the shelf up by one in both tables, leaving order 0 free at the
		// front.
		database.execSQL(" UPDATE books_local SET _display_order = _display_order + 1 WHERE _bookshelf_id = ? ",
				new String[]{bookshelfId.toString()});

		database.execSQL(" UPDATE sample_books_local SET _display_order = _display_order + 1 " //
				+ "WHERE _bookshelf_id = ? ", new String[]{bookshelfId.toString()});
	}

	void incrementDisplayOrdersAfter(int displayOrder, Long bookshelfId) {
		// Only orders strictly above displayOrder move, so the slot right after displayOrder
		// becomes free.
		Object[] args = { bookshelfId, displayOrder };

		database.execSQL(" UPDATE books_local SET _display_order = _display_order + 1 WHERE _bookshelf_id = ? "
				+ " AND _display_order > ?", args);

		database.execSQL(" UPDATE sample_books_local SET _display_order = _display_order + 1 " //
				+ "WHERE _bookshelf_id = ? "//
				+ " AND _display_order > ?", args);

	}

	void insertBookEntry(final String uuid, final long bookshelfId, final int idx) {

		if (BookshelfStore2.MINUS_ONE == bookshelfId || BookshelfStore2.ZERO == bookshelfId) {
			KReaderLog.debug("[BookSortDAO] SKIP insert uuid:" + uuid + " to bookshelf:" + bookshelfId + " at No:"
					+ idx);
			return;
		}

		// The row is looked up by id alone, since the uuid is not expected to be in the list yet.
		final Cursor bookIdCursor = database.rawQuery(
				"SELECT _book_ids,_id " //
						+ " FROM  " //
						+ "  bookshelves " //
						+ " WHERE  " //
						+ "  _id = ?",
				new String[] { String.valueOf(bookshelfId) });

		String bookIds;
		try {
			final int count = bookIdCursor.getCount();
			if (count == 0) {
				throw new SQLException("failed to update bookshelves row");
			}

			bookIdCursor.moveToFirst();

			bookIds = bookIdCursor.getString(bookIdCursor.getColumnIndex("_book_ids"));
		} finally {
			bookIdCursor.close();
		}

		// If the uuid is already present as a substring it is first removed, then inserted at idx,
		// so repeat calls do not add the same uuid twice.
		String newIds = updateBookIdList(bookshelfId, bookIds, uuid, idx, false);

		ContentValues contentValues = new ContentValues();
		contentValues.put("_book_ids", newIds);
		final int affectedRows = database.update("bookshelves", contentValues, "_id = ?",
				new String[] { String.valueOf(bookshelfId) });

		if (affectedRows <= 0) {
			throw new SQLException("failed to insert " + "bookshelves" + " row");
		}

		if (KReaderLog.enabled) {
			KReaderLog.debug("[BookSortDAO] insert uuid:" + uuid + " to bookshelf:" + bookshelfId + " at No:" + idx);
		}
	}

	/**
	 * Same test as containsBook, taking the shelf id as a string.
	 */
	boolean hasBookInShelf(String bookUuid, String bookshelfId) {
		final String request = " SELECT COUNT(*) " //
				+ " FROM bookshelves " //
				+ "WHERE _book_ids LIKE '%' || ? || '%' " //
				+ " AND _id = ?";

		final String[] args = { bookUuid, bookshelfId };

		boolean hasBookInShelf = false;

		Cursor cursor = database.rawQuery(request, args);

		cursor.moveToFirst();

		int countInTheShelf = 0;

		try {
			countInTheShelf = cursor.getInt(0);
		} finally {
			cursor.close();
		}

		if (countInTheShelf > 0) {
			hasBookInShelf = true;
		}

		return hasBookInShelf;
	}

	public void reorderShelf(final String bookshelfId) {

		final ArrayList<String> bookUuids = new ArrayList<String>();

		// Gathers the books that this shelf's _book_ids text holds, from both the regular and the
		// sample server tables. Rows with _rating '01' are left out. The result is sorted by
		// books_local display order, and UNION drops duplicate rows.
		final String request = " SELECT _is_sample, _uuid, _display_order" //
				+ " FROM ( " //
				+ " SELECT 'false' AS _is_sample, l._uuid, _display_order" //
				+ " FROM ( SELECT _uuid, x._display_order" //
				+ " , y._id AS _bookshelf_id, _book_ids FROM books_local AS x" //
				+ " LEFT OUTER JOIN bookshelves AS y  " //
				+ " ON y._book_ids LIKE '%' || x._uuid || '%' " //
				+ " ) AS l" //
				+ " JOIN books_server AS s " //
				+ "   ON l._uuid = s._uuid" //
				+ " LEFT OUTER JOIN ZOO AS unit " //
				+ "   ON l._uuid = unit._zookeeper_uuid" //
				+ " WHERE _bookshelf_id = ? " //
				+ "AND _rating != '01' " //
				+ " UNION " //
				+ " SELECT 'true' AS _is_sample, l._uuid, _display_order" //
				+ " FROM ( SELECT _uuid, x._display_order" //
				+ " , y._id AS _bookshelf_id, _book_ids FROM books_local AS x" //
				+ " LEFT OUTER JOIN bookshelves AS y  " //
				+ " ON y._book_ids LIKE '%' || x._uuid || '%' " //
				+ " ) AS l" //
				+ " JOIN sample_books_server AS s " //
				+ "   ON l._uuid = s._uuid" //
				+ " LEFT OUTER JOIN ZOO AS unit " //
				+ "   ON l._uuid = unit._zookeeper_uuid" //
				+ " WHERE _bookshelf_id = ? " //
				+ "AND _rating != '01' " //
				+ " ) " //
				+ " ORDER BY _display_order;";

		String[] args = new String[] { bookshelfId, bookshelfId };

		final Cursor cursor = database.rawQuery(request, args);

		try {
			while (cursor.moveToNext()) {
				final String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));

				bookUuids.add(uuid);
			}
		} finally {
			cursor.close();
		}

		// Removing first means that in assignDisplayOrders, books only on this shelf no longer
		// count as shelved. They are appended to MINUS_ONE in their old order, while books also in
		// another shelf take that shelf's id. Both calls pass notify false, so this does not call
		// reorderShelf again.
		removeBooksFromShelf(false, Long.parseLong(bookshelfId), bookUuids);

		assignDisplayOrders(false, bookUuids);
	}

	public ArrayList mapBooksToShelves(final boolean notify, final ArrayList uuids) {
		// aggregate by bookshelf
		HashMap shelves = new HashMap();
		ArrayList shelfIds = new ArrayList();

		// An empty input returns at once, without opening a transaction.
		if (uuids.isEmpty()) {
			return shelfIds;
		}

		database.beginTransaction();
		try {

		// search for bookshelves whether the target table contains the uuid
		for (Object uuidObj : uuids) {
			final String uuid = (String) uuidObj;

			List<String> shelfIdsForUuid = findShelfIds(uuid);

			// A uuid found in several shelves is grouped under each one. shelfIds keeps each shelf
			// id once, in the order first seen.
			for (String bookshelfId : shelfIdsForUuid) {
				if (!shelves.containsKey(bookshelfId)) {
					ArrayList bookUuids = new ArrayList();
					bookUuids.add(uuid);

					shelves.put(bookshelfId, bookUuids);

					shelfIds.add(bookshelfId);
				} else {
					ArrayList dtos = (ArrayList) shelves.get(bookshelfId);
					dtos.add(uuid);
				}
			}
		}

		Iterator it = shelves.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			// The HashMap sets the order in which shelves are processed; each group is removed
			// from the shelf it was found in.
			removeBooksFromShelf(notify, Long.parseLong((String) entry.getKey()), (ArrayList) entry.getValue());
		}

		database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return shelfIds;
	}

	public void removeBooksFromShelf(final boolean notify, long shelfId, ArrayList uuids) {
		// Removes membership rows first, then rebuilds _book_ids without the given uuids. For
		// example, a stored list [a, b, c] with b removed becomes a and c joined by the separator.
		if (uuids.isEmpty()) {
			return;
		}

		// update bookshelf_books table
		final int bookCount = uuids.size();
		if (bookCount > 0) {
			{
				// compile a statement
				SQLiteStatement statement = database.compileStatement(//
						" DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? ");

				try {

					// remove books from the store
					for (Object uuid : uuids) {
						// set uuid
						statement.bindString(1, (String) uuid);

						// set bookshelf id
						statement.bindLong(2, shelfId);

						// execute and forget
						statement.executeUpdateDelete();
					}

				} finally {
					statement.close();
				}
			}

            final Cursor cursor = database.rawQuery("SELECT _book_ids " //
                            + " FROM bookshelves " //
                            + " WHERE _id = ?",
                    new String[]{String.valueOf(shelfId)});
            String bookIds;

            try {
                final int count = cursor.getCount();
                if (count == 0) {
                    // An unknown shelf throws after the membership rows were already deleted, so
                    // callers inside a transaction see those deletions undone.
                    throw new SQLException("not found bookshelves row");
                }

                cursor.moveToFirst();

                bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));

            } finally {
                cursor.close();
            }

            boolean isNullOrEmpty = EpubTextUtils.isNullOrEmpty(bookIds);

            if (isNullOrEmpty) {
                // Both early returns leave _book_ids unchanged and skip the reorder, even though
                // the bookshelf_books rows are already gone.
                return;
            }

            final String separator = AppStrings.ID_SEPARATOR;
            final String[] strs = bookIds.split(separator);

            final int deletedSize = uuids.size();
            final int bookIdsSize = strs.length;
            if (deletedSize > bookIdsSize) {
                return;
            }

            String newbookIds = "";

            for (int i = 0, length = strs.length; i < length; i++) {
                String id = strs[i];

                // Unlike the LIKE-based checks elsewhere, this compares whole entries, so only
                // exact uuids are dropped.
                boolean removed = uuids.contains(id);
                if (removed) {
                    continue;
                } else {
                    newbookIds += id + separator;
                }
            }

            boolean endsWithId = newbookIds.endsWith(separator);
            if (endsWithId) {
                // Removing everything leaves an empty string, which is stored as such.
                int last = newbookIds.lastIndexOf(separator);
                newbookIds = newbookIds.substring(0, last);
            }

            Object[] args = {newbookIds, shelfId};

            database.execSQL(" UPDATE bookshelves SET _book_ids = ? " + " WHERE _id = ? ", args);

            if (notify) {
                // Calls reorderShelf with the shelf's id as text; reorderShelf passes notify
                // false, so it does not come back here.
                reorderShelf(String.valueOf(shelfId));
            }
        }
    }

	public void removeBooksFromShelves(final boolean notify, HashMap shelfDeletedBooks) {
		// Every shelf's removal runs in one transaction; any failure undoes all of them.
		database.beginTransaction();
		try {

		Iterator removedIterator = shelfDeletedBooks.entrySet().iterator();
		while (removedIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) removedIterator.next();
			String bookshelfId = (String) entry.getKey();

			ArrayList books = (ArrayList) entry.getValue();

			removeBooksFromShelf(notify, Long.parseLong(bookshelfId), books);
		}

		database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return;
	}

	/* package */ArrayList findShelfIds(final String bookUuid) {
		// Returns the ids, as strings, of all shelves whose _book_ids text contains the uuid as a
		// substring.
		final String request = " SELECT _id " //
				+ "FROM bookshelves " //
				+ "WHERE _book_ids LIKE '%' || ? || '%' ";

		final String[] args = new String[] { bookUuid };

		final ArrayList shelvesWithUuid = new ArrayList<String>();

		Cursor cursor = database.rawQuery(request, args);

		try {
			while (cursor.moveToNext()) {
				final String bookshelfId = cursor.getString(cursor.getColumnIndex("_id"));

				shelvesWithUuid.add(bookshelfId);
			}
		} finally {
			cursor.close();
		}

		return shelvesWithUuid;
	}

	/* package */void updateBookDisplayOrder(final BookInfoSource book, final long shelfId, final int newDisplayOrder) {
		// Only the row in the book's own table is changed inside this transaction. The membership
		// and _book_ids work below runs after it ends, with getTimestamp() as the old shelf id.
		database.beginTransaction();

		try {
			final boolean bizBook = !(book instanceof BookEntry);
			if (bizBook) {
				database.execSQL(" UPDATE books_local SET _bookshelf_id = ?, _display_order = ? "
						+ " WHERE _uuid = ? ", new Object[] { Long.valueOf(shelfId),
						Integer.valueOf(newDisplayOrder), book.getVersion() });
			} else {
				database.execSQL(" UPDATE sample_books_local SET _bookshelf_id = ?, _display_order = ? "
						+ " WHERE _uuid = ? ", new Object[] { Long.valueOf(shelfId),
						Integer.valueOf(newDisplayOrder), book.getVersion() });
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		insertBookIntoShelf(book.getVersion(), book.getTimestamp(), shelfId, newDisplayOrder);
	}

}
