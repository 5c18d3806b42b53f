/*
 * Declares the book-table operations the bookshelf uses: querying books by shelf, id, key or
 * rating, moving and binding books to shelves, and saving reading state and progress. It also
 * covers marking books opened or read, inserting, refreshing and deleting books singly or in bulk,
 * and storing purchased product info. Methods that take a Context receive it alongside the stored
 * data. BookshelfInitializer builds this store as a BookDatabase and calls listAll and clearTable
 * on it.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.ReadingState;
import app.books.api.PurchasedBook;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import java.util.HashMap;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

public interface BookshelfStore2 {
    /**
     * Interface fields are implicitly public static final. These are boxed Longs, so == against
     * another Long object compares references rather than values.
     */
    Long MINUS_FOUR = -4L;
    Long MINUS_TWO = -2L;
    Long MINUS_ONE = -1L;
    Long ZERO = 0L;

    String[] getIdsByShelf(Long shelves_id);

    BookInfoSource[] getBooksByShelf(Long shelves_id);

    void moveToShelf(Context context, BookInfoSource bookInfoSource, Long shelves_id);

    BookInfoSource getBookByIdAndTime(String bookid, long shelfId);

    BookInfoSource findBook(String key);

    void saveEntry(ReadingState readingState);

    String getTitle(String bookid);

    boolean updateReadingStat(String uuid, int progress, boolean finished);

    String findProductId(String uuid);

    boolean hasItem(String key);

    void deleteByName(String bookid, Context context);

    void setHidden(String key, boolean hidden);

    BookInfoSource getBook(String bookid);

    boolean existsBook(String cacheKey, String bookUrl, String fileName);

    boolean resetBookmark(String uuid);

    boolean isSkinBundled(String uuid);

    boolean hasEntry(String uuid);

    void removeAll(String[] items, Context context);

    void markOpened(String bookid);

    boolean setLabel(BookInfoSource item, String label);

    BookInfoSource[] getAllBooks();

    HashMap getBookProps(BookInfoSource bookInfoSource, Context context);

    HashMap getBookMap(BookInfoSource bookInfoSource, Context context);

    void removeBook(Context context, BookInfoSource bookInfoSource);

    void updateBook(BookInfoSource bookInfoSource, Context context);

    void bindShelf(Context context, String bookid, String bookurl, Long shelves_id);

    void setDate(Context context, BookInfoSource bookInfoSource, Long shelves_id);

    void clearDownload(BookInfoSource bookInfoSource);

    boolean isInstalled(Context context, String uuid1, String uuid2, String entryId);

    int countBooks(List keys, Context ctx);

    boolean isDownloaded(Context context, String uuid1, String uuid2, String entryId1, String entryId2);

    void deleteBook(BookInfoSource item);

    boolean insertBook(BookInfoSource bookInfoSource, String bookmark, long bookmarkTimestamp, int readingPercent, boolean isFinished, long readTimestamp);

    Cursor queryCursor();

    void refreshShelves(Context context, List<PurchasedBook> bookInfoSources, boolean delflg);

    BookInfoSource[] getBooks(Integer rating, AppPreferences.LoginStatus status);

    void stampTime(Context context, Time lastSync);

    int count();

    void deleteAll();

    void insertProduct(PurchasedBook product);

    boolean hasTitle(String title, String bookUrl);

    void markRead(BookInfoSource book);

    /**
     * BookshelfInitializer.clearCaches calls this during initialize to empty the book table.
     */
    void clearTable();

    void insertAll(List<PurchasedBook> books, boolean fromMyBooks);

    /**
     * BookshelfInitializer walks this array to match each stored book's version against the uuids
     * of the bundled products.
     */
    BookInfoSource[] listAll();
}
