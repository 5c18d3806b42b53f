/*
 * Keeps rows of the non_drm_books_local SQLite table, each found by its _file_name and by a _uuid
 * made of the "nondrm_" prefix plus that file name. insertByFileName creates a row from a file
 * name. Lookups by file name, or a full scan, copy each row's columns into BookItem objects.
 * markOpened and updateBookmarkRow, which insertBook also calls, write the open time and the
 * bookmark to a row found by its _uuid. Every query runs on the one SQLiteDatabase passed to the
 * constructor, so that database must be open whenever any method is called.
 */
package app.db;

import app.book.storage.BookItem;
import app.bookshelf.ui.ReadingState;
import app.bookshelf.ui.BookInfoSource;
import app.books.api.PurchasedBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 非DRM書籍ローカルテーブル
 */
public class NonDrmBookDao implements BookshelfStore2 {

    /**
     * Shared by every query and write in this class; it is never closed here.
     */
    private SQLiteDatabase database;

    public NonDrmBookDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Used by existsByFileName; COUNT always yields exactly one row, even when nothing matches.
     */
    private static final String countByFileNameQuery() {
        return "SELECT COUNT(_id) FROM non_drm_books_local WHERE _file_name = ?";
    }

    private static final String selectByFileNameQuery() {
        return "SELECT * FROM non_drm_books_local WHERE _file_name = ?";
    }

    private static final String selectAllQuery() {
        return "SELECT * FROM non_drm_books_local";
    }

    /**
     * Matches on _uuid, so the caller passes the full prefixed value, for example "nondrm_a.epub",
     * not the bare file name.
     */
    private static final String updateOpenedAtQuery() {
        return "UPDATE non_drm_books_local SET _opened_at = ?, _finished_at = NULL WHERE _uuid = ? ";
    }

    private static final String bookmarkQuery() {
        return " SELECT _bookmark FROM non_drm_books_local WHERE _uuid = ?";
    }

    // _uuid 列に付ける接頭辞
    private final String uuidPrefix = "nondrm_";

    @Override
    public int count() {
        throw new RuntimeException();
    }

    @Override
    public void stampTime(Context context, Time time) {
        throw new RuntimeException();
    }

    @Override
    public void clearDownload(BookInfoSource entry) {
        throw new RuntimeException();
    }

    @Override
    public void saveEntry(ReadingState entry) {
        throw new RuntimeException();
    }

    @Override
    public BookInfoSource findBook(String id) {
        throw new RuntimeException();
    }

    @Override
    public boolean existsBook(String title, String author, String publisher) {
        return false;
    }

    @Override
    public BookInfoSource[] getAllBooks() {
        throw new RuntimeException();
    }

    @Override
    public BookInfoSource[] getBooks(Integer flag, AppPreferences.LoginStatus status) {
        throw new RuntimeException();
    }

    /**
     * ファイル名から書籍情報を取得する
     */
    private void fillFromFileName(BookItem entity) {
        // Looks the row up by the file name already set on the entity, so setFileName must be
        // called before this method.
        Cursor cursor = database.rawQuery(selectByFileNameQuery(), new String[]{entity.getFileName()});
        try {
            int count = cursor.getCount();
            // A count of 0 throws IllegalArgumentException, which findByFileName catches and turns
            // into a null result.
            switch (count) {
                case 0:
                    throw new IllegalArgumentException();
                default:
                    // If several rows share the file name, only the first one the cursor returns
                    // fills the entity.
                    cursor.moveToFirst();
                    // Column mapping: _uuid to extra, _bookmark to authorKana, _comic_flag to
                    // read, _omf_flag to favorite, _opened_at to publishDate and
                    // _omf_page_view_type to url. A flag is true only when it holds exactly 1. Any
                    // other value, including NULL (which getInt reads as 0), gives false.
                    entity.setExtra(cursor.getString(cursor.getColumnIndex("_uuid")));
                    entity.setAuthorKana(cursor.getString(cursor.getColumnIndex("_bookmark")));
                    int comicFlag = cursor.getInt(cursor.getColumnIndex("_comic_flag"));
                    entity.setRead(comicFlag ==1);
                    int omfFlag = cursor.getInt(cursor.getColumnIndex("_omf_flag"));
                    entity.setFavorite(omfFlag==1);
                    entity.setPublishDate(DatabaseHelper.getDate(cursor, "_opened_at"));
                    entity.setUrl(cursor.getString(cursor.getColumnIndex("_omf_page_view_type")));

                    break;
            }
        } finally {
            // Closing in finally releases the cursor even after the count-0 exception.
            cursor.close();
        }
    }

    @Override
    public boolean insertBook(BookInfoSource item, String bookmark, long bookmarkTimestamp, int readingPercent, boolean isFinished, long readTimestamp) {
        // Only item and bookmark are used. bookmark goes to _bookmark and the current time in
        // milliseconds goes to _bookmark_updated_at. The other arguments have no effect.
        return updateBookmarkRow(item, bookmark, System.currentTimeMillis());
    }

    @Override
    public Cursor queryCursor() {
        return null;
    }

    @Override
    public boolean isDownloaded(Context context, String uuid1, String uuid2, String entryId1, String entryId2) {
        throw new RuntimeException();
    }

    @Override
    public void deleteBook(BookInfoSource item) {
        throw new RuntimeException();
    }

    @Override
    public void removeBook(Context context, BookInfoSource book) {
        throw new RuntimeException();
    }

    @Override
    public HashMap getBookMap(BookInfoSource book, Context context) {
        return null;
    }

    @Override
    public int countBooks(List list, Context ctx) {
        return 0;
    }

    @Override
    public HashMap getBookProps(BookInfoSource book, Context context) {
        return null;
    }

    @Override
    public void refreshShelves(Context context, List list, boolean flag) {
        throw new RuntimeException();
    }

    @Override
    public boolean hasTitle(String title, String author) {
        throw new RuntimeException();
    }

    @Override
    public boolean hasEntry(String uuid) {
        throw new RuntimeException();
    }

    @Override
    public void deleteAll() {
        throw new RuntimeException();
    }


    @Override
    public void updateBook(BookInfoSource item, Context ctx) {
    }



    @Override
    public void insertProduct(PurchasedBook item) {
        throw new RuntimeException();
    }

    @Override
    public void deleteByName(String uuid, Context context) {
        throw new RuntimeException();
    }

    @Override
    public void markRead(BookInfoSource book) {
        throw new RuntimeException();
    }

    @Override
    public void setHidden(String id, boolean hidden) {
        throw new RuntimeException();
    }

    @Override
    public boolean resetBookmark(String id) {
        throw new RuntimeException();

    }

    @Override
    public void clearTable() {
        throw new RuntimeException();
    }

    @Override
    public String[] getIdsByShelf(Long shelfId) {
        throw new RuntimeException();
    }

    @Override
    public BookInfoSource[] getBooksByShelf(Long shelfId) {
        throw new RuntimeException();
    }

    @Override
    public boolean isSkinBundled(String uuid) {
        throw new RuntimeException();
    }

    @Override
    public boolean setLabel(BookInfoSource book, String label) {
        throw new RuntimeException();
    }

    @Override
    public boolean isInstalled(Context context, String uuid1, String uuid2, String entryId) {
        throw new RuntimeException();
    }

    @Override
    public BookInfoSource[] listAll() {
        throw new RuntimeException();
    }


    @Override
    public void insertAll(List bookList, boolean emptyAllPrev) {
        throw new RuntimeException();
    }

    @Override
    public void moveToShelf(Context context, BookInfoSource book, Long shelfId) {
        throw new RuntimeException();
    }

    @Override
    public void setDate(Context context, BookInfoSource book, Long shelfId) {
        throw new RuntimeException();
    }

    @Override
    public boolean updateReadingStat(String uuid, int progress, boolean finished) {
        return true;
    }

    @Override
    public void removeAll(String[] ids, Context context) {
    }

    @Override
    public BookInfoSource getBookByIdAndTime(String id, long value) {
        throw new RuntimeException();
    }

    @Override
    public String findProductId(String key) {
        return null;
    }

    @Override
    public void bindShelf(Context context, String id, String name, Long value) {
        throw new RuntimeException();
    }

    @Override
    public boolean hasItem(String id) {
        throw new RuntimeException();
    }

    /**
     * 削除
     */
    public void deleteByFileName(String key) {

        // Existence is checked on _file_name, but the delete matches _uuid built as prefix plus
        // key. For key "b.epub" it checks _file_name = 'b.epub' and then deletes _uuid =
        // 'nondrm_b.epub'. This matches the rows that insertByFileName writes.
        boolean exists = existsByFileName(key);
        if (!exists) {
            return;
        }
        database.delete("non_drm_books_local",
                "_uuid = ? ", new String[]{uuidPrefix + key});
    }

    @Override
    public void markOpened(String key) {
        // The current time is stored as a decimal string of milliseconds, and _finished_at is
        // reset to NULL. If no row has this _uuid, nothing changes and no error is raised.
        database.execSQL(updateOpenedAtQuery(), new String[]{String.valueOf(System.currentTimeMillis()), key});
    }


    public boolean existsByFileName(String key) {
        Cursor cursor = database.rawQuery(countByFileNameQuery(), new String[]{key});
        try {
            cursor.moveToFirst();
            // Any count of one or more gives true.
            long count = cursor.getInt(0);
            return 0 < count;
        } finally {
            cursor.close();
        }
    }

    /**
     * 存在チェックしていないのでnullになるときがある
     */
    public BookItem findByFileName(String fname) {
        // Returns null when no row has this file name, because the IllegalArgumentException from
        // fillFromFileName is caught here.
        BookItem nonDrmBook = null;
        try {
            nonDrmBook = new BookItem();
            nonDrmBook.setFileName(fname);
            fillFromFileName(nonDrmBook);
        } catch (IllegalArgumentException e) {
            nonDrmBook = null;
        }
        return nonDrmBook;
    }


    public List<BookItem> listAllBooks() {
        // Has no ORDER BY, so rows come back in whatever order SQLite returns them; an empty table
        // gives an empty list.
        Cursor cursor = database.rawQuery(selectAllQuery(), null);
        List<BookItem> books = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                BookItem book = new BookItem();
                book.setFileName(cursor.getString(cursor.getColumnIndex("_file_name")));
                book.setExtra(cursor.getString(cursor.getColumnIndex("_uuid")));
                // The book is added before its remaining fields are set. The list holds the same
                // object, so the later setters still show in the result.
                books.add(book);
                book.setAuthorKana(cursor.getString(cursor.getColumnIndex("_bookmark")));
                int comicFlag = cursor.getInt(cursor.getColumnIndex("_comic_flag"));
                book.setRead(comicFlag ==1);
                int omfFlag = cursor.getInt(cursor.getColumnIndex("_omf_flag"));
                book.setFavorite(omfFlag==1);
                book.setPublishDate(DatabaseHelper.getDate(cursor, "_opened_at"));
                book.setUrl(cursor.getString(cursor.getColumnIndex("_omf_page_view_type")));
            }
        } finally {
            cursor.close();
        }
        return books;
    }

    public void deleteAll2() {
        // A null where clause removes every row in the table.
        database.delete("non_drm_books_local", null, null);
    }

    public boolean insertByFileName(String fileName) {


        ContentValues values = new ContentValues();

        // For fileName "a.epub" the row gets _uuid "nondrm_a.epub" and _file_name "a.epub"; all
        // other columns keep their table defaults.
        values.put("_uuid", uuidPrefix + fileName);

        values.put("_file_name", fileName);


        // insert returns -1 when the row cannot be written, so true means a row was added.
        long id = database.insert("non_drm_books_local", null, values);
        return (-1 != id);
    }

    @Override
    public BookInfoSource getBook(String uuid) {
        throw new RuntimeException();
    }


    /**
     * item.getVersion() must hold the row's full _uuid value, since it is the only value the WHERE
     * clause matches on.
     */
    public boolean updateBookmarkRow(BookInfoSource item, String bookmark, long updatedAt){
        ContentValues values = new ContentValues();

        values.put("_bookmark", bookmark);
        // Stored as the decimal string of the millisecond value, in the same form markOpened uses
        // for _opened_at.
        values.put("_bookmark_updated_at", String.valueOf(updatedAt));

        String whereClause = "_uuid = ?";
        // CONFLICT_ROLLBACK rolls back the transaction if the update hits a constraint conflict.
        // The result is the number of rows changed, so no matching _uuid returns false.
        int result = database.updateWithOnConflict(
                "non_drm_books_local",
                values,
                whereClause,
                new String[] {item.getVersion()},
                SQLiteDatabase.CONFLICT_ROLLBACK);

        return (0 < result);
    }


    /**
     * Returns the _bookmark column of the row whose _uuid equals the argument, not a title column.
     */
    @Override
    public String getTitle(String uuid) {
        Cursor c = database.rawQuery(bookmarkQuery(), new String[]{uuid});
        // If no row matches, moveToFirst returns false and null is returned. The finally
        // block still closes the cursor.
        boolean found = c.moveToFirst();
        String title;

        try {
            title = found ? c.getString(0) : null;
            return title;

        } finally {
            c.close();
        }

    }
}
