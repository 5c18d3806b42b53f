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

/**
 * Book storage for shelves. In BookshelfInitializer the instance is a BookDatabase.
 */
public interface BookshelfStore2 {
    /**
     * These constants are boxed Long objects, so compare them with equals() rather than ==.
     */
    Long MINUS_FOUR = -4L;
    Long MINUS_TWO = -2L;
    Long MINUS_ONE = -1L;
    Long ZERO = 0L;

    String[] getBookIdsInShelf(Long shelves_id);

    BookInfoSource[] getBooksInShelf(Long shelves_id);

    void addToShelf(Context context, BookInfoSource bookInfoSource, Long shelves_id);

    BookInfoSource findInShelf(String bookid, long shelves_id2);

    BookInfoSource findByKey(String key);

    void saveReadingState(ReadingState readingState);

    String getTitle(String bookid);

    boolean updateStatus(String key, int status, boolean cacheable);

    String getFilePath(String key2);

    boolean containsKey(String key);

    void deleteBookFiles(String bookid, Context context);

    void setVisible(String key, boolean visible);

    BookInfoSource findByBookId(String bookid);

    boolean updateDownloadInfo(String cacheKey, String bookUrl, String fileName);

    boolean containsCacheKey(String cacheKey);

    boolean isCached(String cacheKey);

    boolean isCacheValid(String cacheKey);

    void deleteBooks(String[] items, Context context);

    void deleteBook(String bookid);

    boolean replaceBookId(BookInfoSource item, String bookid);

    /**
     * updateBookshelfEntries() walks this array, and an empty result leaves nothing to update.
     */
    BookInfoSource[] listAll();

    HashMap getBookInfoMap(BookInfoSource bookInfoSource, Context context);

    HashMap getDownloadInfoMap(BookInfoSource bookInfoSource, Context context);

    void removeBook(Context context, BookInfoSource bookInfoSource);

    void deleteBookWithFiles(BookInfoSource bookInfoSource, Context context);

    void addBookUrlToShelf(Context context, String bookid, String bookurl, Long shelves_id);

    void insertToShelf(Context context, BookInfoSource bookInfoSource, Long shelves_id);

    void insertBook(BookInfoSource bookInfoSource);

    boolean registerDownload(Context context, String cacheKey, String bookUrl, String fileName);

    int countBooks(List keys, Context ctx);

    boolean registerDownloadWithDomain(Context context, String cacheKey, String bookUrl, String fileName, String domain);

    void updateReadingInfo(BookInfoSource item);

    boolean updateBook(BookInfoSource bookInfoSource, String bookid, long shelves_id, int end, boolean delflg, long save_date);

    Cursor queryAll();

    void updateBooks(Context context, List bookInfoSources, boolean delflg);

    /**
     * rating is a boxed Integer, so callers can pass null where a plain int could not.
     */
    BookInfoSource[] findBooks(Integer rating, AppPreferences.LoginStatus status);

    void syncSince(Context context, Time lastSync);

    int getCount();

    void cleanUp();

    void savePurchasedBook(PurchasedBook product);

    boolean hasBook(String title, String bookUrl);

    void saveBook(BookInfoSource book);

    /**
     * BookshelfInitializer.clearCaches() calls this on every initialize().
     */
    void clearTable();

    void insertBooks(List books, boolean fromMyBooks);

    BookInfoSource[] listRecent();
}
