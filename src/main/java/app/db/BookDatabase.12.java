/*
 * Reads and updates the bookshelf's SQLite tables, joining purchased books and sample books with
 * their local rows, reading statistics and shelf membership. Shelf counts build a UNION over the
 * purchased (books_*) and sample (sample_books_*) table pairs; when safe search is on, they keep
 * only rows whose _rating passes a filter. findBook checks an in-memory store first and falls back
 * to getBook, and removeAll and listBooksInSeries resolve books through it. Writes change
 * books_local, bookshelves._book_ids and reading_stat directly, and updateReadingStat groups its
 * two writes in one transaction.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

import util001.framework.init.AppStrings;

/**
 * Every query goes through the protected database handle, so it must be open before any method
 * here is called.
 */
public class BookDatabase implements BookshelfStore2 {

  /**
   * May be null; countShelfBooks then skips the safe-search filter, while listBooksInSeries passes
   * it to AppPreferences without a check.
   */
  private Context context;
  private BookShelfSortDao bookshelfStore;
  /**
   * First lookup for findBook; only a null result here leads to the database lookup.
   */
  private ExternalLinkStore bookCache;
  protected SQLiteDatabase database;

  /**
   * Counts the rows the shelf query returns, read as cursor.getCount(), not a SQL COUNT. For
   * MINUS_ONE and MINUS_TWO, books match on their own _bookshelf_id column. Every other id goes
   * through bookshelves, where a book belongs when its uuid appears as a substring of _book_ids.
   * In each case the same id is bound to both halves of the UNION, and UNION drops rows that are
   * exact duplicates.
   */
  public int countShelfBooks(Long bookshelfId) {

    /**
     * 書棚に含まれる本の数を数える
     *
     * note: サンプルもとってくる
     */

    String sql;
    // In safe search, purchased books pass when _rating is '01' or NULL, but sample books pass
    // only on '01'. A sample row with a NULL rating is therefore left out, while a purchased one
    // is kept.
    if (context != null && AppPreferences.isSafeSearchModeState(context)) {
      sql = " SELECT * FROM ("
        + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ? AND (_rating == '01'"
        + "  OR _rating IS NULL)"
        + "  UNION"
        + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ? AND _rating == '01'"
        + "  ) "
        + " ORDER BY "
        + "   _display_order ASC";
    } else {
      // Default query for ordinary shelf ids; the MINUS_ONE and MINUS_TWO branches below replace
      // it before it runs.
      sql = " SELECT * FROM ("
        + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ?"
        + " UNION"
        + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ?"
        + " ) "
        + " ORDER BY "
        + "   _display_order ASC";
    }

    // For these ids the books are matched by their own _bookshelf_id, without joining bookshelves
    if (BookshelfStore2.MINUS_ONE.equals(bookshelfId)) {
      // A null context counts as safe search being off, the same rule as the default query above.
      if (context == null || !AppPreferences.isSafeSearchModeState(context)) {
        sql = " SELECT * FROM ("
          + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
          + " JOIN books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ?"
          + " UNION"
          + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
          + " JOIN sample_books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ?"
          + " ) "
          + " ORDER BY "
          + "   _display_order ASC";

        // The same id fills both ? placeholders, one for the purchased half of the UNION and one
        // for the sample half.
        Cursor cursor = database.rawQuery(sql, new String[] {
          bookshelfId.toString(),
          bookshelfId.toString()
        });
        // The full joined rows are fetched only to be counted, and the cursor is closed right
        // after.
        int count = cursor.getCount();
        cursor.close();

        return count;
      } else {  // セーフサーチモードである場合、処理を変える
        // Same query as the branch above, with the safe-search rating filter: '01' or NULL for
        // purchased books, '01' only for samples.
        sql = " SELECT * FROM ("
          + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
          + " JOIN books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ? AND (_rating == '01'"
          + "  OR _rating IS NULL)"
          + "  UNION"
          + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
          + " JOIN sample_books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ? AND _rating == '01'"
          + "  ) "
          + " ORDER BY "
          + "   _display_order ASC";

        Cursor cursor = database.rawQuery(sql, new String[] {
          bookshelfId.toString(),
          bookshelfId.toString()
        });
        int count = cursor.getCount();
        cursor.close();

        return count;
      }
    } else if (BookshelfStore2.MINUS_TWO.equals(bookshelfId)) {
      // The SQL here matches the MINUS_ONE branch; only the bound id differs.
      if (context == null || !AppPreferences.isSafeSearchModeState(context)) {
        sql = " SELECT * FROM ("
                + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
                + " JOIN books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ?"
                + " UNION"
                + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
                + " JOIN sample_books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ?"
                + " ) "
                + " ORDER BY "
                + "   _display_order ASC";
        Cursor cursor = database.rawQuery(sql, new String[] {
                bookshelfId.toString(),
                bookshelfId.toString()
        });
        int count = cursor.getCount();
        cursor.close();
        return count;
      } else {  // セーフサーチモードである場合、処理を変える
        sql = " SELECT * FROM ("
                + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
                + " JOIN books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ? AND (_rating == '01'"
                + "  OR _rating IS NULL)"
                + "  UNION"
                + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
                + " JOIN sample_books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ? AND _rating == '01'"
                + "  ) "
                + " ORDER BY "
                + "   _display_order ASC";
        Cursor cursor = database.rawQuery(sql, new String[] {
                bookshelfId.toString(),
                bookshelfId.toString()
        });
        int count = cursor.getCount();
        cursor.close();

        return count;
      }
    } else {
      // Runs the bookshelves-join query chosen at the top, with or without the rating filter.
      Cursor cursor = database.rawQuery(sql, new String[] {
              bookshelfId.toString(),
              bookshelfId.toString()
      });
      int count = cursor.getCount();
      cursor.close();

      return count;
    }
  }

  /**
   * Returns the stored update time for uuid, or 0 when reading_stat has no row for it, so callers
   * cannot tell a missing row from a stored 0.
   */
  public long getReadingUpdatedAt(String uuid) {
    Cursor cursor = database.rawQuery(" SELECT _reading_stat_updated_at FROM reading_stat WHERE _reading_stat_uuid = ?",
            new String[] { uuid });
    try {
      int count = cursor.getCount();

      // Without this check, moveToFirst would fail on an empty cursor and getLong would have no
      // row to read.
      if (count == 0) {
        return 0;
      } else {
        cursor.moveToFirst();
        long readingUpdatedAt = cursor.getLong(0);
        return readingUpdatedAt;
      }

    } finally {
      cursor.close();
    }
  }

  /** _buyMember == 2 の本を 1 にする */
  public void resetBuyMemberFlags() {
    // Rows with any other _buyMember value are left unchanged.
    database.execSQL("UPDATE books_server SET _buyMember = 1 WHERE _buyMember = 2");
  }

  @Override
  public void removeAll(String[] uuids, Context context) {
    // Books that still resolve through findBook are gathered here and handed to deleteBooks
    // together after the loop; only books that no longer resolve are cleaned up row by row below.
    List<BookInfoSource> shefsThatRemove = new ArrayList<BookInfoSource>();

    BookInfoSource bs;
    List<String> shelves;
    for (int i = 0, length = uuids.length; i < length; ++i) {

      // A non-null result means the book is known to the cache or the database, so the full delete
      // path handles it.
      bs = findBook(uuids[i]);
      if (bs != null) {
        // 今リストから削除しようとしている本が存在して入ればそのまま削除する
        shefsThatRemove.add(bs);
        continue;
      }

      // The book no longer resolves: clear what is left of it locally and on the shelves
      String[] uuidArgs = new String[] { uuids[i] };
      // Removes whatever local state is left for an unresolvable uuid: its books_local row, its
      // reading statistics and its failed-send history.
      database.delete("books_local", "_uuid = ?", uuidArgs);
      database.delete("reading_stat", "_reading_stat_uuid = ?", uuidArgs);
      deleteSendFailedHistory(uuids[i]);

      // findShelvesContainingBook receives this list and returns the one used below; each shelf id
      // in it has its bookshelf_books row for this uuid deleted.
      shelves = new ArrayList<String> ();
      shelves = findShelvesContainingBook("★★★本棚から書籍を削除する前 ★★★", uuids[i], shelves);

      for (String shelfItem : shelves) {
        database.delete("bookshelf_books",  "_uuid = ? AND _id = ? ", new String[] {
          uuids[i],
          shelfItem
        });
      }

      // _book_ids から「uuid+区切り」「区切り+uuid」「uuid」の順に取り除く
      String aLittleRemoveIncroudingSharpString = uuids[i];
      // Order matters. Take the separator as "|" and _book_ids "A|B|C". Removing "B|" first gives
      // "A|C". If B is last, as in "A|B", the second pass removes "|B" and leaves "A". A lone "B"
      // falls through to the third pass and becomes an empty string. Removing the bare uuid first
      // would leave doubled or dangling separators.
      aLittleRemoveIncroudingSharpString = aLittleRemoveIncroudingSharpString + AppStrings.BOOK_ID_SEPARATOR;

      database.execSQL(" UPDATE bookshelves SET _book_ids = "
              + " REPLACE( _book_ids , ? , '' )"
              + "  WHERE _book_ids LIKE '%' || ? || '%' ", new String[] {
              aLittleRemoveIncroudingSharpString,
              uuids[i]
      });
      // Strips separator-plus-uuid, which covers a uuid at the end of the list.
      database.execSQL(" UPDATE bookshelves SET _book_ids = "
              + " REPLACE( _book_ids , ? , '' )"
              + "  WHERE _book_ids LIKE '%' || ? || '%' ", new String[] {
              AppStrings.BOOK_ID_SEPARATOR + uuids[i],
              uuids[i]
      });
      // Strips a bare uuid, which is all that is left when it was the shelf's only entry.
      database.execSQL(" UPDATE bookshelves SET _book_ids = "
              + " REPLACE( _book_ids , ? , '' )"
              + "  WHERE _book_ids LIKE '%' || ? || '%' ", new String[] {
              uuids[i],
              uuids[i]
      });

      // Runs again after the updates; its return value is not used.
      findShelvesContainingBook("★★★本棚から書籍を削除した後 ★★★", uuids[i], shelves);
    }

    // Handles the resolvable books in one call, after the unresolvable ones have been cleaned up.
    deleteBooks(shefsThatRemove.toArray(new BookInfoSource[0]), context);
  }

  /**
   * Counts distinct uuids that have both a server row and a local row for the shelf, then
   * subtracts countAdultBooksForShelf. COUNT(*) always yields one row, so moveToFirst always
   * succeeds. Only MINUS_ONE matches on _bookshelf_id; every other id, MINUS_TWO included, joins
   * bookshelves on a substring match and y._id.
   */
  public int countShelfBooksNotLocal(Long bookshelfId) {

    String sql;
    if (BookshelfStore2.MINUS_ONE.equals(bookshelfId)) {
      sql = " SELECT COUNT(*) FROM ("
        + " SELECT s._uuid FROM books_server AS s "
        + " JOIN books_local AS l"
        + " ON l._uuid = s._uuid WHERE _bookshelf_id = ?"
        + " UNION "
        + " SELECT s._uuid FROM sample_books_server AS s "
        + " JOIN sample_books_local AS l"
        + " ON l._uuid = s._uuid WHERE _bookshelf_id = ?"
        + ")";
    } else {
      // 各棚
      sql = " SELECT COUNT(*) FROM ("
        + " SELECT s._uuid FROM books_server AS s "
        + " JOIN ("
        + " SELECT x.* FROM books_local AS x "
        + " JOIN bookshelves AS y  "
        + "  ON y._book_ids LIKE '%' || x._uuid || '%'   "
        + " AND y._id = ? ) AS l ON l._uuid = s._uuid"
        + " UNION "
        + " SELECT s._uuid FROM sample_books_server AS s "
        + " JOIN ("
        + " SELECT x.* FROM sample_books_local AS x "
        + " JOIN bookshelves AS y  "
        + "  ON y._book_ids LIKE '%' || x._uuid || '%'   "
        + " AND y._id = ? ) AS l ON l._uuid = s._uuid)";
    }

    Cursor cursor = database.rawQuery(sql, new String[] {
      bookshelfId.toString(),
      bookshelfId.toString()
    });

    try {
      cursor.moveToFirst();

      // For example, 12 matching uuids with 3 counted by countAdultBooksForShelf returns 9.
      return (cursor.getInt(0) - countAdultBooksForShelf(bookshelfId));
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns one entry per distinct uuid in the series across purchased and sample books, as a raw
   * List. When findBook cannot resolve a uuid, a null is added in its place.
   */
  List listBooksInSeries(int seriesId) {
    String sql;

    // Uses the same rating rule as countShelfBooks: purchased books pass on '01' or NULL, samples
    // on '01' only.
    if (!AppPreferences.isSafeSearchModeState(context)) {
      sql = " SELECT _uuid FROM ("
        + " SELECT _uuid FROM books_server WHERE _series_id = ? "
        + " UNION "
        + " SELECT _uuid FROM sample_books_server WHERE _series_id = ?"
        + ")";
    } else {
      // セーフサーチモードである場合、処理を変える
      sql = " SELECT _uuid FROM ("
        + " SELECT _uuid FROM books_server WHERE _series_id = ? "
        + " AND (_rating == '01'"
        + "  OR _rating IS NULL)"
        + "  UNION "
        + " SELECT _uuid FROM sample_books_server WHERE _series_id = ? "
        + "AND _rating == '01' "
        + ")";
    }

    Cursor cursor = database.rawQuery(sql, new String[] {
      String.valueOf(seriesId),
      String.valueOf(seriesId)
    });

    try {
      List books = new ArrayList();
      // Results come from the UNION without an ORDER BY, so the order of the list is whatever
      // SQLite returns.
      while (cursor.moveToNext()) {
        final BookInfoSource book = findBook(cursor.getString(
          cursor.getColumnIndex("_uuid")));
        books.add(book);
      }
      return books;
    } finally {
      cursor.close();
    }
  }

  /**
   * Writes only to books_local; a uuid found only in sample_books_local is not updated.
   */
  public void updateDisplayOrder(String uuid, int displayOrder) {
    database.execSQL(" UPDATE books_local SET _display_order = ? WHERE _uuid = ?",
      new Object[] { displayOrder, uuid });
  }

  @Override
  public BookInfoSource findBook(String bookId) {
    // A hit in the cache is returned without touching the database.
    BookInfoSource bookInfo = bookCache.findBook(bookId);
    if (bookInfo != null) {
      return bookInfo;
    } else {
      try {
        BookInfoSource ret = getBook(bookId);
        return ret;
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
  }

  /**
   * Counts distinct uuids across purchased and sample books filtered by login status, then
   * subtracts countBooks(false). For example, under BW_LOGIN_ONLY a row with _buyMember 3 and
   * _buyStore 5 is counted, because the excluded combination needs _buyMember 1. A row with
   * _buyMember 1 and _buyStore 4 is left out.
   */
  public int countBooksForLoginType(AppPreferences.LoginStatus loginStatus) {

    final String sql;
    if (AppPreferences.LoginStatus.BW_LOGIN_ONLY == loginStatus) {
      sql = " SELECT COUNT(*) FROM ("
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM books_server WHERE _buyMember IN (1,3) ) AS s "
              + " JOIN books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 1 ) "
              // sample
              + "UNION "
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM sample_books_server WHERE _buyMember IN (1,3) ) AS s "
              + " JOIN sample_books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 1 )"
              + ")";
    } else if (AppPreferences.LoginStatus.NICO_LOGIN_ONLY == loginStatus) {
      // Mirrors the branch above, with _buyMember 2 in place of 1.
      sql = " SELECT COUNT(*) FROM ("
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM books_server WHERE _buyMember IN (2,3) ) AS s "
              + " JOIN books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 2 ) "
              // sample
              + "UNION "
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM sample_books_server WHERE _buyMember IN (2,3) ) AS s "
              + " JOIN sample_books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 2 )"
              + ")";
    } else {
      // Any other login status keeps every row except those with _buyStore 4, 5 or 6 combined with
      // _buyMember 1 or 2.
      sql = " SELECT COUNT(*) FROM ("
          + " SELECT s._uuid "
          + "  from books_server AS s "
          + " JOIN books_local AS l "
          + "   ON l._uuid = s._uuid"
          + " WHERE NOT ( "
          + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
          + " AND s._buyMember IN (1,2) ) "
          // sample
          + "UNION "
          + " SELECT s._uuid "
          + "  from sample_books_server AS s "
          + " JOIN sample_books_local AS l "
          + "   ON l._uuid = s._uuid"
          + " WHERE NOT ( "
          + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
          + " AND s._buyMember IN (1,2) )"
          + ")";
    }
    // The SQL has no placeholders, so null is passed for the selection arguments.
    Cursor cursor = database.rawQuery(sql, null);

    try {
      cursor.moveToFirst();
      int value = cursor.getInt(0);
      return value - this.countBooks(false);
    } finally {
      cursor.close();
    }
  }

  // update books_local or sample_books_local, and reading_stat
  public boolean updateReadingStat(String uuid, int readingProgress,
      boolean finishedReading, long updatedAt) {
    try {
      database.beginTransaction();
      final String tableName;
      // Picks the local table by asking isSampleBookLocal whether the uuid has a sample row;
      // otherwise books_local is used.
      if (isSampleBookLocal(uuid)) {
        tableName = "sample_books_local";
      } else {
        tableName = "books_local";
      }

      SQLiteStatement updateStatement = database.compileStatement(
        "UPDATE " + tableName + " SET " +
          "_bookmark_updated_at" + " = (?) WHERE " +
          "_uuid" + " = (?);");
      // Every value is bound as a string, including the numeric timestamp and progress.
      updateStatement.bindString(1, String.valueOf(updatedAt));
      updateStatement.bindString(2, uuid);
      updateStatement.execute();

      // INSERT OR REPLACE creates the reading_stat row if it is missing; otherwise it swaps out
      // the conflicting row in full.
      SQLiteStatement replaceStatement = database.compileStatement("INSERT OR REPLACE INTO reading_stat"
        + " (_reading_stat_uuid, _readingProgress, _finishedReading, _reading_stat_updated_at)"
        + " VALUES ((?), (?), (?), (?));");
      replaceStatement.bindString(1, uuid);
      replaceStatement.bindString(2, String.valueOf(readingProgress));
      String finishedReadingValue;
      if (finishedReading) {
        finishedReadingValue = AppStrings.FINISHED_READING_TRUE;
      } else {
        finishedReadingValue = AppStrings.FINISHED_READING_FALSE;
      }
      replaceStatement.bindString(3, finishedReadingValue);
      replaceStatement.bindString(4, String.valueOf(updatedAt));
      replaceStatement.execute();

      // If any step above throws, this line is skipped, endTransaction rolls both writes back, and
      // the exception propagates to the caller.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    // Always true when control gets here; a failure surfaces as an exception, never as false.
    return true;
  }
}
