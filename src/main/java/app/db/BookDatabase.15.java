/*
 * Reads and updates the bookshelf tables (bookshelves, books_server, books_local) through the
 * shared database handle, and provides two orderings for Book lists. refreshShelves stores the
 * context and passes the shelves to insertAll. The query methods run rawQuery and always close
 * their cursor in a finally block. bindBook copies one cursor row into a Book, adding
 * BookRecord-only and sync fields when they apply. SortComparator orders by format, then
 * getDefaultId, then price, and falls back to TitleComparator, with id as the last tie-breaker.
 * The database field must be open before any query or update method is called.
 */
package app.db;
import app.bookshelf.ui.Book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.text.format.Time;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import app.books.api.AuthorInfo;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfStore2 {

    /**
     * タイトル用ソート比較クラス
     */
    private class TitleComparator implements Comparator<Book> {
        /**
         * Nulls sort first: an untitled book comes before any titled one, and two untitled books
         * are ordered by id. Titles are upper-cased first, so "abc" and "ABC" tie and their ids
         * decide.
         */
        public int compare(Book b1, Book b2) {
            String t1 = (b1.getTitle() != null) ? b1.getTitle().toUpperCase() : null;
            String t2 = (b2.getTitle() != null) ? b2.getTitle().toUpperCase() : null;

            if (t1 == null && t2 == null) {
                return Long.compare(b1.getId(), b2.getId());
            }
            if (t1 == null) {
                return -1;
            }
            if (t2 == null) {
                return 1;
            }

            // When the upper-cased titles differ, compareTitles supplies the final order and cmp
            // only decides whether it is called; if compareTitles still returns 0, the ids decide.
            int cmp = t1.compareTo(t2);
            if (cmp != 0) {
                int titleCmp = compareTitles(t1, t2);
                if(titleCmp != 0){
                    return titleCmp;
                }
                return Long.compare(b1.getId(), b2.getId());
            }
            return Long.compare(b1.getId(), b2.getId());
        }
    }
    /**
     * 複数項目によるソート比較クラス（判定できない場合はタイトル順）
     */
    private class SortComparator implements Comparator<Book> {
        /**
         * Keys are compared in the order format, getDefaultId, price, and at each key a null sorts
         * first. If both books lack a key, TitleComparator decides at once and the later keys are
         * never looked at.
         */
        @Override
        public int compare(Book b1, Book b2) {
            String f1 = b1.getFormat();
            String f2 = b2.getFormat();

            if (f1 == null && f2 == null) {
                return new TitleComparator().compare(b1, b2);
            }
            if (f1 == null) {
                return -1;
            }
            if (f2 == null) {
                return 1;
            }

            // Differing formats are ordered by compareTitles rather than by cmp, with the ids as
            // tie-breaker if that call returns 0.
            int cmp = f1.compareTo(f2);
            if (cmp != 0) {
                int formatCmp = compareTitles(f1, f2);
                if(formatCmp != 0){
                    return formatCmp;
                }
                return Long.compare(b1.getId(), b2.getId());
            }

            Integer ord1 = b1.getDefaultId();
            Integer ord2 = b2.getDefaultId();

            if (ord1 == null && ord2 == null) {
                return new TitleComparator().compare(b1, b2);
            }
            if (ord1 == null) {
                return -1;
            }
            if (ord2 == null) {
                return 1;
            }

            // For example, default ids 3 and 7 give a negative result, so the book with 3 comes
            // first.
            cmp = ord1.compareTo(ord2);
            if (cmp != 0) {
                return cmp;
            }

            Double p1 = b1.getPrice();
            Double p2 = b2.getPrice();

            if (p1 == null && p2 == null) {
                return new TitleComparator().compare(b1, b2);
            }
            if (p1 == null) {
                return -1;
            }
            if (p2 == null) {
                return 1;
            }

            // Double.compareTo gives a negative, zero or positive result; 980.0 against 1200.0 is
            // negative, so the cheaper book comes first, and equal prices go on to title order.
            cmp = p1.compareTo(p2);
            if (cmp != 0) {
                return (int) (cmp);
            }

            // Format, default id and price are all equal, so the title and then the id decide.
            return new TitleComparator().compare(b1, b2);
        }
    }

    /**
     * Replaced on every refreshShelves call.
     */
    private Context context;
    /**
     * Shared handle used by every query and update in this class.
     */
    protected SQLiteDatabase database;

    @Override
    public void refreshShelves(Context context, List shelves, boolean isRefreshBooks){
        // The context is saved before insertAll runs, and isRefreshBooks is passed through
        // unchanged.
        this.context = context;
        insertAll(shelves, isRefreshBooks);
    }

    /**
     * 指定した書籍を含む書棚、または指定IDの書棚のIDを一覧に追加する
     * @param logLabel ログ出力用の文字列
     * @param bookId 書籍ID
     * @param shelfIds 書棚IDの一覧（検索結果が追加される）
     * @return 書棚IDの一覧
     */
    public List addShelfIdsContainingBook(String logLabel, String bookId, List shelfIds) {
        // Matches shelves whose _book_ids text contains bookId anywhere as a substring, plus
        // shelves whose id is already in shelfIds. Those ids are joined with
        // AppStrings.ID_SEPARATOR and placed into the IN list as text, while bookId is bound as
        // the only parameter.
        String sql = " SELECT _id, _name, _book_ids FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  OR _id IN ( #IDS_AREA# )"
                .replace("#IDS_AREA#", EpubTextUtils.joinStrings((String[]) shelfIds.toArray(new String[0]), AppStrings.ID_SEPARATOR));
        Cursor cursor = database.rawQuery(sql, new String[]{bookId});
        KReaderLog.debug(logLabel + AppStrings.QUERY_LOG_SEPARATOR + bookId);
        try {
            while (cursor.moveToNext()) {
                String shelfId = cursor.getString(cursor.getColumnIndex("_id"));
                String shelfName = cursor.getString(cursor.getColumnIndex("_name"));
                String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));
                // Matches are appended to the caller's own list, which is also the return value,
                // so a shelf that was already in shelfIds and matches the query appears twice.
                shelfIds.add(shelfId);
                // The flag is checked first so that the log string is only built when logging is
                // on.
                if (KReaderLog.enabled) {
                    KReaderLog.debug("本棚id:" + shelfId + AppStrings.SHELF_LOG_NAME_LABEL + shelfName
                            + AppStrings.SHELF_LOG_BOOK_IDS_LABEL + bookIds);
                }
            }
        } finally {
            cursor.close();
        }
        return shelfIds;
    }

    /**
     * Book Entity共通項目バインド。
     *
     * @param book
     *            Bookエンティティ
     * @param cursor
     *            カーソル
     */
    public void bindBook(Book book, Cursor cursor) {

        // Each DatabaseHelper getter reads the named column from the current row, so the cursor
        // must already be positioned on a row.
        book.setStoreId(DatabaseHelper.getString(cursor, "_thumbnail_image_url"));
        book.setTitle2(DatabaseHelper.getString(cursor, "_title"));
        book.setTimestamp(DatabaseHelper.getLong(cursor, "_bookshelf_id"));
        book.setAuthorName(DatabaseHelper.getString(cursor, "_title_kana"));
        book.setPublishDate(DatabaseHelper.getDate(cursor, "_opened_at"));
        book.setLastRead(DatabaseHelper.getDate(cursor, "_finished_at"));
        book.setOrderIndex(DatabaseHelper.getInteger(cursor, "_versin_sys"));
        book.setFilePath(DatabaseHelper.getString(cursor, "_version_display"));
        book.setPageTotal(DatabaseHelper.getInteger(cursor, "_latest_version"));
        book.setLastPage(DatabaseHelper.getInteger(cursor, "_downloaded_version"));
        book.setFormat(DatabaseHelper.getString(cursor, "_local_filename"));
        book.setCategory(DatabaseHelper.getString(cursor, "_catchcopy"));
        book.setCoverPath(DatabaseHelper.getString(cursor, "_product_explanation_details"));
        book.setSeries(DatabaseHelper.getString(cursor, "_publish_date"));
        book.setExpireDate(DatabaseHelper.getDate(cursor, "_buy_time"));
        book.setCategory(DatabaseHelper.getString(cursor, "_catchcopy"));
        book.setSeriesId(DatabaseHelper.getString(cursor, "_company_name"));
        book.setDescription(DatabaseHelper.getString(cursor, "_copyright"));
        book.setChapterCount(DatabaseHelper.getInteger(cursor, "_display_order"));
        book.setTags(splitIds(DatabaseHelper.getString(cursor, "_authors")));
        book.setVersion(DatabaseHelper.getString(cursor, "_cover_image_url"));
        book.setIsbn(DatabaseHelper.getString(cursor, "_license_unit_url"));
        book.setPurchaseDate(DatabaseHelper.getDate(cursor, "_drm_time_limit"));
        book.setHidden(getBooleanColumn(cursor, "_drm_expired"));
        book.setAuthorKana(DatabaseHelper.getString(cursor, "_bookmark"));
        book.setSize(getLongOrDefault(cursor, "_bookmark_updated_at", 0L));
        book.setTag(DatabaseHelper.getString(cursor, "_xor_phrase"));
        book.setUrl(DatabaseHelper.getString(cursor, "_omf_page_view_type"));
        book.setNew(getBooleanColumn(cursor, "_allow_twitter"));
        book.setPublisher(DatabaseHelper.getString(cursor, "_rating"));
        book.setPurchased(getBooleanColumn(cursor, "_bundle"));
        book.setRead(getBooleanColumn(cursor, "_comic"));
        book.setDownloadDate(DatabaseHelper.getDate(cursor, "_versionup_limit_time"));
        book.setFavorite(getBooleanColumn(cursor, "_omf_flag"));
        book.setRank(DatabaseHelper.getInteger(cursor, "_label_id"));
        book.setLanguage(DatabaseHelper.getString(cursor, "_label_name"));
        book.setPageNumber(DatabaseHelper.getInteger(cursor, "_series_id"));
        book.setPrice(DatabaseHelper.getDouble(cursor, "_series_no"));
        book.setGenre(DatabaseHelper.getString(cursor, "_series_name"));
        book.setThumbnailUrl(DatabaseHelper.getString(cursor, "_series_name_kana"));
        book.setVolumeCount(DatabaseHelper.getInteger(cursor, "_category_id"));
        book.setKeyword(DatabaseHelper.getString(cursor, "_category_name"));
        book.setStatus(getIntOrDefault(cursor, "_evaluation", 0));
        // BookRecord 固有の項目をバインド
        if (book instanceof BookRecord) {
            BookRecord record = (BookRecord) book;
            record.setVersionCode(getIntOrDefault(cursor, "_bvAudioVisualTypeCode", 0));
            record.setViewModeCode(getIntOrDefault(cursor, "_file_type", 0));
            record.setMinVersion(DatabaseHelper.getInteger(cursor, "_bvDownloadedVersion"));
            record.setSubLevel(DatabaseHelper.getInteger(cursor, "_bvLatestVersion"));
            record.setSpreadCount(getIntOrDefault(cursor, "_bvOpenFlag", 0));
        }
        String zookeeperUuid = DatabaseHelper.getString(cursor, "_zookeeper_uuid");
        // A ReadingState is attached only when _zookeeper_uuid is non-null; otherwise setSyncState
        // is not called and the book keeps whatever sync state it already had.
        if (zookeeperUuid != null) {
            ReadingState syncState = new ReadingState();
            syncState.setLabel(zookeeperUuid);
            syncState.setPosition(getIntOrDefault(cursor, "_zookeeper_version", 0));
            syncState.setStatus(getIntOrDefault(cursor, "_cage_version", 0));
            book.setSyncState(syncState);
        }
        // The default passed for _readingProgress is -1, unlike the 0 used for the other integer
        // columns.
        book.setReadingProgress(getIntOrDefault(cursor, "_readingProgress", -1));
        book.setSample(getBooleanColumn(cursor, "_finishedReading"));
        book.setFileSize(getLongOrDefault(cursor, "_reading_stat_updated_at", 0L));
        book.setBuyStore(DatabaseHelper.getInteger(cursor, "_buyStore"));
        book.setRating(DatabaseHelper.getInteger(cursor, "_buyMember"));
        // getColumnIndex returns -1 when the cursor lacks this column, and the volume number is
        // then set to 0 instead of being read.
        int volColIdx = cursor.getColumnIndex("_stored_bookshelves_count");
        if (volColIdx >= 0) {
            book.setVolumeNumber(DatabaseHelper.getInteger(cursor, "_stored_bookshelves_count"));
        } else {
            book.setVolumeNumber(0);
        }
    }

    public void bindProductBook(Book book, Cursor cursor) {
        // The id comes from _product_id before the common binding, because bindBook never sets the
        // id.
        book.setId(getLongOrDefault(cursor, "_product_id", 0L));

        bindBook(book, cursor);
    }

    /**
     * DRM有効期限切れの書籍に期限切れフラグを立てる（ロック時などは最大10回まで再試行）
     * @param limitTime 期限切れ判断基準日時
     */
    @Override
    public void stampTime(Context context, Time limitTime) {
        // A null limit leaves every row unchanged.
        if (limitTime == null) {
            return;
        }

        // There are at most 10 attempts, each preceded by a 100 ms sleep, so a run in which every
        // attempt fails waits about one second. After the tenth failure the method returns without
        // marking any row.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(100);
                database.beginTransaction();
                // Sets _drm_expired on local rows whose books_server row has a _drm_time_limit
                // earlier than limitTime in milliseconds, as computed by toMillis(true).
                database.execSQL(
                        "  UPDATE books_local SET _drm_expired = 1" +
                                "  WHERE _uuid IN " +
                                " ( SELECT _uuid FROM books_server" +
                                "   WHERE _drm_time_limit < ?" +
                                "  )",
                        new Object[]{limitTime.toMillis(true)});
                database.setTransactionSuccessful();
            } catch (SQLiteDatabaseLockedException e) {
                KReaderLog.debug("★★★データベースロック掛かっているため、リトライする(" + (i + 1) + "回目)");
                continue;
            } catch (InterruptedException e) {
                KReaderLog.debug("★★★スリップ処理失敗したため、リトライする(" + (i + 1) + "回目)");
                continue;
            }
            // Ending the transaction after setTransactionSuccessful commits the update, and the
            // first successful attempt returns.
            database.endTransaction();
            return;
        }
    }

    /**
     * ローカル書籍のダウンロード済みバージョンをクリアする
     */
    public void clearDownloadedVersions() {
        // Runs one update per uuid returned by getLocalBookUuids, setting both downloaded-version
        // columns to 0.
        for (String uuid : getLocalBookUuids()) {
            String[] args = {uuid};
            ContentValues values = new ContentValues();
            Integer initValue = Integer.valueOf(0);
            values.put("_downloaded_version", initValue);
            values.put("_bvDownloadedVersion", initValue);
            // The IS NOT NULL condition leaves rows with a null _bvDownloadedVersion untouched, so
            // neither column is reset for them.
            updateValues("books_local", values, "_uuid=? AND _bvDownloadedVersion IS NOT NULL", args);
        }
    }

    /**
     * 書棚に含まれる書籍ID文字列の一覧を取得する
     * @param shelfId 書籍ID文字列を取得する書棚のID
     * @return 書籍ID文字列の一覧
     */
    @Override
    public String[] getIdsByShelf(Long shelfId) {
        List<String> uuids = new ArrayList<String>();

        String sql;
        // MINUS_ONE selects books through the _bookshelf_id column of books_local. Any other id
        // splits that shelf's comma-separated _book_ids with the recursive query: "5,9" becomes
        // "5,9,", which yields "5" and then "9" and stops once the remainder is empty. Empty
        // pieces, such as those from ",,", are dropped.
        if (BookshelfStore2.MINUS_ONE.equals(shelfId)) {
            // ローカル書籍の書棚IDで対象書籍を絞り込む
            sql = " SELECT s._uuid AS _uuid " +
                            ", s._bundle AS _bundle" +
                            " FROM books_server AS s " +
                            " WHERE s._buyStore IN (1,2,3) " +
                            "   AND s._uuid IN " +
                            " ( SELECT l._uuid " +
                            "  FROM books_local AS l " +
                            "  WHERE _bookshelf_id = ? " +
                            " )";
        } else {
            // 書棚の書籍ID（カンマ区切り）を再帰WITH句で分解して対象書籍を絞り込む
            sql = " SELECT s._uuid AS _uuid " +
                            ", s._bundle AS _bundle" +
                            " FROM books_server AS s " +
                            " WHERE s._buyStore IN (1,2,3) " +
                            "   AND s._uuid IN " +
                            " ( WITH RECURSIVE split(book_id, str) AS (" +
                            "    SELECT '', p._book_ids||',' FROM bookshelves AS p" +
                            "     WHERE p._id = ? " +
                            "    UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1)" +
                            "    FROM split WHERE str!='' )" +
                            "    SELECT book_id FROM split WHERE book_id!=''" +
                            "  )";
        }
        // Both queries bind shelfId as their one parameter and return only books_server rows whose
        // _buyStore is 1, 2 or 3. A null shelfId is not equal to MINUS_ONE, so it reaches toString
        // here and throws.
        Cursor bookCursor = database.rawQuery(sql, new String[]{shelfId.toString()});
        try {
            while (bookCursor.moveToNext()) {
                String uuid = bookCursor.getString(bookCursor.getColumnIndex("_uuid"));
                uuids.add(uuid);
            }
        } finally {
            bookCursor.close();
        }
        // BOOK_UUID_LIST_SUFFIX is always appended last, so the returned array is never empty,
        // even when no book matches.
        uuids.add(AppStrings.BOOK_UUID_LIST_SUFFIX);
        return uuids.toArray(new String[0]);
    }

    /**
     * 著者情報をsearch系テーブル用文字列に編集する
     * @param authors 著者情報の一覧
     * @return search系テーブル用文字列
     */
    public String collectBookKeys(List<AuthorInfo> authors) {
        // Adds each author's id, name and kana in that order, three entries per author with nulls
        // kept, and passes them all to joinIds. An empty list gives joinIds an empty array, and a
        // null list throws at the loop.
        List<String> keys = new ArrayList<String>();
        for (AuthorInfo author: authors) {
            keys.add(author.getAuthorId());
            keys.add(author.getAuthorName());
            keys.add(author.getAuthorKana());
        }
        return joinIds(keys.toArray(new String[0]));
    }
}
