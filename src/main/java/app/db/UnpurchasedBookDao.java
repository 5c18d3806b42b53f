/*
 * Reads and writes the unpurchase_books and series_info tables of one SQLiteDatabase passed in by
 * the caller, turning unpurchase_books rows into BookRecord objects for a series listing.
 * updateRow is the write path: it inserts a row through insertRow or updates only the columns
 * whose values differ, and deleteMissingBooks removes rows whose uuids were not sent. getBooks and
 * getBookList read one series, skip uuids that BookDatabase.getBookUuidsInSeries returns, map each
 * row through fillBookItem, drop books that would need a login prompt, and put rows without a
 * series number ahead of numbered ones. series_info holds per-series update and last-access dates,
 * which the date methods read and write.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;

// 未購入書籍（unpurchase_books）とシリーズ情報（series_info）テーブルの操作を行う
public class UnpurchasedBookDao {
    /**
     * Every query, insert, update and delete in this class runs on this one handle; the class
     * never opens or closes it.
     */
    private final SQLiteDatabase db;

    public UnpurchasedBookDao(SQLiteDatabase db) {
        this.db = db;
    }

    // ログインダイアログが必要になる書籍を除外する
    // context が BookListBase でない場合は空のリストを返す
    private List<BookInfoSource> filterByLogin(Context context, List<BookInfoSource> items){
        // Kept items collect here; when context is null or not a BookListBase this empty list is
        // returned, so a caller passing a null context gets no books at all.
        List<BookInfoSource> result = new ArrayList<>();

        BookListBase bookListBase = null;
        if (context instanceof BookListBase) {
            bookListBase= (BookListBase) context;
        }
        if (bookListBase==null){
            return result;
        }
        for (BookInfoSource item : items) {
            // A null builder means this item needs no login prompt, so it is kept; any non-null
            // builder drops the item, and the builder is never shown here.
            AlertDialog.Builder dialog = LoginPrompts.buildLoginDialog(bookListBase, item);

            if (dialog==null){
                result.add(item);
            } else if(KReaderLog.enabled){
                KReaderLog.debug("未ログイン会員の書籍を除外する：" + item.getTitle()+",buyMember:"+item.getBuyMember()+",buyStore:"+item.getBuyStore());
            }
        }

        return result;
    }
    /**
     * Called only from updateRow when no row matches uuid and seriesId. The title goes into
     * _title_kana, and a null no or rating is written as an explicit SQL NULL, which getBooks
     * later uses to tell unnumbered books apart.
     */
    private void insertRow(String uuid, String title, int seriesId, Double no, String thumbnailId, String rating, int deliveryServiceType, int isWauri) {
        ContentValues values = new ContentValues();

        values.put("_uuid", uuid);
        values.put("_title_kana", title);
        values.put("_series_id", seriesId);

        if (no!=null) {
            values.put("_series_no", no);
        } else {
            values.putNull("_series_no");
        }

        values.put("_thumbnail_id", thumbnailId);

        if (rating!=null) {
            values.put("_rating", rating);
        } else {
            values.putNull("_rating");
        }

        values.put("_derivery_service_type", deliveryServiceType);
        values.put("_is_wauri", isWauri);

        db.insert("unpurchase_books", null, values);
    }

    private void fillBookItem(Context context, BookRecord item, Cursor cursor) {
        // サムネイルURLのベースとなる文字列リソース
        String baseUrl = context.getString(2131756485);
        // The _thumbnail_id value becomes the first path segment and the file name is fixed, so
        // the URL is the resource string, then /<thumbnail id>/, then that file name.
        String path = String.format("/%1$s/al5N0C9LI1X74yjQFPnExA__.jpg", cursor.getString(cursor.getColumnIndex("_thumbnail_id")));
        String url = baseUrl + path;

        // Columns land in setters whose names differ from the data: _series_id goes to
        // setPageNumber, _series_no to setPrice, _rating to setPublisher, the thumbnail URL to
        // setStoreId and _derivery_service_type to setUpdateCount; code reading BookRecord must
        // use the same mapping.
        item.setTitle2(cursor.getString(cursor.getColumnIndex("_title_kana")));
        item.setStoreId(url);
        item.setPageNumber(DatabaseHelper.getInteger(cursor, "_series_id"));
        item.setPrice(DatabaseHelper.getDouble(cursor, "_series_no"));
        item.setPublisher(cursor.getString(cursor.getColumnIndex("_rating")));
        // When the cursor has no _product_id column getColumnIndex returns -1, and a LEFT OUTER
        // JOIN with no match leaves it NULL; both cases give id 0.
        int productIdCol = cursor.getColumnIndex("_product_id");
        long id = (productIdCol == -1 || cursor.isNull(productIdCol)) ? 0 : cursor.getLong(productIdCol);
        item.setId(id);
        item.setUpdateCount(cursor.getInt(cursor.getColumnIndex("_derivery_service_type")));
        // Both branches mark the item deleted; only an _is_wauri of 1 also sets the volume count
        // to 201, so a row holding 0 gets just setDeleted(true).
        int col = cursor.getInt(cursor.getColumnIndex("_is_wauri"));
        if (1 == col) {
            item.setVolumeCount(201);
            item.setDeleted(true);
        } else if (1 != col) {
            item.setDeleted(true);
        }
    }

    // 指定シリーズのうち uuids に含まれない書籍を削除する
    public void deleteMissingBooks(int seriesId, ArrayList<String> uuids) {
        // Reads every uuid stored for the series, then deletes each one absent from uuids.
        // Example: stored A, B, C with uuids [A, C] deletes only B. An empty uuids list clears the
        // whole series, and each row costs a linear indexOf.
        Cursor cursor = db.rawQuery(
                "SELECT _uuid FROM unpurchase_books WHERE _series_id = ?",
                new String[] {
                        String.valueOf(seriesId)
                });
        try {
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
                if (-1 == uuids.indexOf(uuid)) {//ないなら delete
                    db.delete(
                            "unpurchase_books",
                            "_uuid = ? AND _series_id = ?",
                            new String[]{
                                    uuid,
                                    String.valueOf(seriesId)
                            }
                    );
                }
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * Builds an in-memory record only; nothing is written to the database. Unlike fillBookItem,
     * the store id is the bare path without the resource base URL, and page number and price are
     * set to 0 and 0.0.
     */
    public BookRecord createDummyBook() {
        final String DUMMY_DATA = "unpurchased_dummy_book";
        BookRecord item = new BookRecord(DUMMY_DATA);
        String path = String.format("/%1$s/al5N0C9LI1X74yjQFPnExA__.jpg", DUMMY_DATA);
        item.setStoreId(path);
        item.setPageNumber(0);
        item.setPrice(0.0);
        item.setDeleted(true);
        return item;
    }

    // 指定したseries_idのデータをunpurchase_booksから削除
    public void deleteBySeries(int seriesId) {
        // Removes every unpurchase_books row of the series but leaves its series_info row in
        // place.
        String seriesIdStr = String.valueOf(seriesId);
        db.delete("unpurchase_books", "_series_id = ?",
                new String[]{seriesIdStr});
    }

    // 指定したseries_idのデータがseries_infoテーブル内で存在するかの判定
    public boolean hasSeries(int seriesId) {
        String seriesIdStr = String.valueOf(seriesId);
        // COUNT(*) always yields exactly one row, so the result is decided by the count: true only
        // when it is above zero.
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM series_info WHERE _series_id = ?",
                new String[]{seriesIdStr});
        try {
            if (cursor.getCount() == 0)
                return false;
            cursor.moveToFirst();
            return cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public int getDeliveryServiceType( String uuid) {
        // When the uuid is stored under several series the first matching row's type is returned,
        // and 0 when it is stored under none, so a missing row cannot be told apart from a stored
        // 0.
        Cursor cursor = db.rawQuery(
                "SELECT _derivery_service_type FROM unpurchase_books WHERE _uuid = ?",
                new String[]{
                        String.valueOf(uuid)
                });
        try {
            if (cursor.getCount() == 0)
                return 0;
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public BookInfoSource[] getBooks(Context context, int seriesId) {
        // uuids lists the books BookDatabase holds for this series; unpurchase rows with those
        // uuids are skipped, and BookDatabase's own records are appended after the loop instead.
        BookDatabase bookDb = new BookDatabase(context, db);
        ArrayList<String> uuids = bookDb.getBookUuidsInSeries(seriesId);
        List<BookInfoSource> items = new ArrayList<BookInfoSource>();
        List<BookInfoSource> noNumberedItems = new ArrayList<BookInfoSource>();
        String qs;
        // Safe search mode keeps only rows rated '01' or with no rating; with a null context the
        // mode is not checked and every row of the series is read.
        if (context != null && AppPreferences.isSafeSearchModeState(context)) {
            // シリーズ条件はレーティング条件全体に掛ける
            qs = "SELECT * FROM unpurchase_books WHERE _series_id = ? "
                    +" AND (_rating == '01' "
                    +" OR _rating IS NULL) ";
        } else {
            qs = "SELECT * FROM unpurchase_books WHERE _series_id = ?";
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(qs,
                    new String[] {
                            String.valueOf(seriesId)
                    });
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
                if (-1 == uuids.indexOf(uuid)) {
                    BookRecord item = new BookRecord(uuid);

                    fillBookItem(context, item, cursor);

                    // Rows with a NULL _series_no are kept apart so they can be placed ahead of
                    // the numbered ones in the returned array.
                    if (cursor.isNull(cursor.getColumnIndex("_series_no"))) {
                        noNumberedItems.add(item);
                    } else {
                        items.add(item);
                    }
                }
            }
        } finally {
            cursor.close();
        }

        // BookDatabase's records join the numbered list, so they are login-filtered and
        // title-sorted together with the unpurchase rows.
        items.addAll(bookDb.listBooksInSeries(seriesId));

        items = filterByLogin(context, items);
        // Sorted by getSortKey, with ties broken by BookOrderComparator.
        Collections.sort(items, new TitleComparator());
        if (noNumberedItems.isEmpty()) {
            return items.toArray(new BookInfoSource[0]);
        } else {
            // Unnumbered items are filtered and sorted on their own by BookOrderComparator, then
            // the sorted numbered items are appended, giving for example [U1, U2, N1, N2].
            noNumberedItems = filterByLogin(context, noNumberedItems);
            Collections.sort(noNumberedItems, new BookOrderComparator());
            noNumberedItems.addAll(items);
            return noNumberedItems.toArray(new BookInfoSource[0]);
        }
    }

    // シリーズ内の未購入書籍一覧を _product_id 付きで取得
   public List<BookInfoSource> getBookList(Context context, int seriesId) {
        // Same read path as getBooks, but each row also carries _product_id from the product_id
        // table, BookDatabase records are not added, and neither list is sorted, so the order
        // follows the cursor.
        BookDatabase bookDb = new BookDatabase(context, db);
        ArrayList<String> uuids = bookDb.getBookUuidsInSeries(seriesId);
        List<BookInfoSource> items = new ArrayList<BookInfoSource>();
        List<BookInfoSource> noNumberedItems = new ArrayList<BookInfoSource>();

        String qs;//product_idテーブルから_product_idも取得する
        if (context != null && AppPreferences.isSafeSearchModeState(context)) {
            // シリーズ条件はレーティング条件全体に掛ける
            qs = "SELECT u.*, p._product_id FROM unpurchase_books as u"
                    +" LEFT OUTER JOIN product_id as p ON u._uuid = p._uuid"
                    +" WHERE _series_id = ? "
                    +" AND (_rating == '01' "
                    +" OR _rating IS NULL) ";
        } else {
            qs = "SELECT u.*, p._product_id FROM unpurchase_books as u"
                    +" LEFT OUTER JOIN product_id as p ON u._uuid = p._uuid"
                    +" WHERE _series_id = ? ";
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(qs,
                    new String[] {
                            String.valueOf(seriesId)
                    });
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
                if (-1 == uuids.indexOf(uuid)) {
                    BookRecord item = new BookRecord(uuid);

                    fillBookItem(context, item, cursor);

                    if (cursor.isNull(cursor.getColumnIndex("_series_no"))) {
                        noNumberedItems.add(item);
                    } else {
                        items.add(item);
                    }
                }
            }
        } finally {
            cursor.close();
        }

            // As in getBooks, unnumbered items come first and numbered ones follow; a null context
            // makes filterByLogin return an empty list.
            items = filterByLogin(context, items);
        if (noNumberedItems.isEmpty()) {
            return items;
        } else {
            noNumberedItems = filterByLogin(context, noNumberedItems);
            noNumberedItems.addAll(items);
            return noNumberedItems;
        }
    }
    // シリーズの最終アクセス日を取得
    public long getLastAccessDate(int seriesId) {

        // Returns 0 when the series has no series_info row, the same value resetDates writes, so a
        // missing series cannot be told apart from a reset one.
        Cursor cursor = db.rawQuery(
                "SELECT _last_access_date FROM series_info WHERE _series_id = ?",
                new String[] {
                        String.valueOf(seriesId) });
        try {
            if (cursor.getCount() == 0)
                return 0;
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // シリーズの更新日を取得
    public long getUpdateDate(int seriesId) {

        // Falls back to 0 when no series_info row exists, as getLastAccessDate does.
        Cursor cursor = db.rawQuery(
                "SELECT _update_date FROM series_info WHERE _series_id = ?",
                new String[] {
                        String.valueOf(seriesId) });
        try {
            if (cursor.getCount() == 0)
                return 0;
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // サムネイル取得
    public Bitmap getThumbnail(String uuid, int seriesId) {
        // Null comes back for no row, a NULL blob or an empty blob; BitmapFactory also returns
        // null for bytes it cannot decode, so callers must handle null in each case.
        Cursor cursor = db.rawQuery(
                "SELECT _thumbnail FROM unpurchase_books WHERE _uuid = ? AND _series_id = ?",
                new String[]{
                        uuid, String.valueOf(seriesId) });
        try {
            if (cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("_thumbnail"));
            if (thumbnail == null)
                return null;
            if (thumbnail.length == 0)
                return null;
            return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        } finally {
            cursor.close();
        }
    }


    // 2TABLEデータ全削除
    public void clearAll() {
        // Both deletes share one transaction: setTransactionSuccessful is reached only if neither
        // throws, so endTransaction either commits both or rolls both back.
        try {
            db.beginTransaction();
            db.delete("series_info", null, null);
            db.delete("unpurchase_books", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // シリーズ情報新規追加
    public void insertSeries(int seriesId) {
       // Only _series_id is set, so the date columns hold the table's defaults until
       // updateUpdateDate or updateLastAccessDate runs.
       ContentValues values = new ContentValues();
        values.put("_series_id", seriesId);
        db.insert("series_info", null, values);
    }

    // 書籍情報を変更のある項目だけ更新、存在しなければ追加
    public void updateRow(String uuid, String title, int seriesId, Double no, String thumbnailId, String rating, int deliveryServiceType, int isWauri) {

        // The row is matched on both uuid and seriesId, so the same uuid under another series is a
        // separate row. Only changed columns go into values, and update runs only if at least one
        // column changed.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM unpurchase_books WHERE _uuid = ? AND _series_id = ?",
                new String[] {
                        String.valueOf(uuid),
                        String.valueOf(seriesId)
                });
        try {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                ContentValues values = new ContentValues();

                // title must not be null, because equals is called on it.
                String currentTitle = cursor.getString(cursor.getColumnIndex("_title_kana"));
                if (title.equals(currentTitle)) {
                } else {
                    values.put("_title_kana", title);
                }

                // A stored NULL with a new number is written directly. Otherwise the stored number
                // is compared after unboxing no: stored 2.0 with no 2.0 changes nothing, no 3.5
                // writes 3.5, and a null no always writes NULL, even over a stored NULL.
                if (cursor.isNull(cursor.getColumnIndex("_series_no")) && no != null) {
                    values.put("_series_no", no);
                } else {
                    double currentSeriesNo = cursor.getDouble(cursor.getColumnIndex("_series_no"));
                    if (no == null || no != currentSeriesNo) {
                        values.put("_series_no", no);
                    }
                }

                // A stored NULL takes any non-null rating, even an empty string. A non-empty
                // rating is written only if it differs from the stored one; in the remaining cases
                // NULL is written every time, so a null or empty rating alone still makes values
                // non-empty and triggers an update.
                if (cursor.isNull(cursor.getColumnIndex("_rating")) && rating != null) {
                    values.put("_rating", rating);
                } else if (!EpubTextUtils.isNullOrEmpty(rating)) {
                    String currentRating = cursor.getString(cursor.getColumnIndex("_rating"));
                    if (rating.equals(currentRating)) {
                    } else {
                        values.put("_rating", rating);
                    }

                } else {
                    values.putNull("_rating");
                }

                // A new thumbnail id also clears the stored _thumbnail blob, so getThumbnail
                // returns null until updateThumbnail stores bytes for the new image; thumbnailId
                // must not be null.
                String currentThumbnailId = cursor.getString(cursor.getColumnIndex("_thumbnail_id"));
                if (thumbnailId.equals(currentThumbnailId)) {
                } else {
                    values.putNull("_thumbnail");
                    values.put("_thumbnail_id", thumbnailId);
                }

                int currentDeliveryServiceType = cursor.getInt(cursor.getColumnIndex("_derivery_service_type"));
                if (deliveryServiceType == currentDeliveryServiceType) {
                } else {
                    values.put("_derivery_service_type", deliveryServiceType);
                }

                int currentIsWauri = cursor.getInt(cursor.getColumnIndex("_is_wauri"));
                if (isWauri == currentIsWauri) {
                } else {
                    values.put("_is_wauri", isWauri);
                }

                if (values.size() > 0) {
                    db.update(
                            "unpurchase_books",
                            values,
                            "_uuid = ? AND _series_id = ?",
                            new String[] { uuid, String.valueOf(seriesId) });
                }
            } else {
                insertRow(uuid, title, seriesId, no, thumbnailId, rating, deliveryServiceType, isWauri);
            }
        } finally {
            cursor.close();
        }
    }

    // データ日付を0に
    public void resetDates() {
        // No where clause is given, so both dates of every series_info row become 0.
        ContentValues values = new ContentValues();
        values.put("_update_date", 0);
        values.put("_last_access_date", 0);

        db.update("series_info", values, null, null);
    }

    // サムネイル更新
    public void updateThumbnail(String uuid, Integer seriesId, byte[] thumbnail) {
        // Only an existing row matching uuid and seriesId is changed; with no match nothing is
        // stored, since update never inserts.
        ContentValues values = new ContentValues();
        values.put("_thumbnail", thumbnail);
        db.update(
                "unpurchase_books",
                values,
                "_uuid = ? AND _series_id = ?",
                new String[] {
                        uuid,
                        String.valueOf(seriesId)
                });
    }

    // シリーズ毎の最終アクセス日更新
    public void updateLastAccessDate(int seriesId, long date) {
        // Writes only to an existing series_info row; insertSeries must have run for the series or
        // the update matches nothing.
        ContentValues values = new ContentValues();
        values.put("_last_access_date", date);
        db.update("series_info", values, "_series_id = ?", new String[] { String.valueOf(seriesId) });
    }

    // シリーズ毎の更新日更新
    public void updateUpdateDate(int seriesId, long date) {
        // Like updateLastAccessDate, this needs the series_info row created by insertSeries.
        ContentValues values = new ContentValues();
        values.put("_update_date", date);
        db.update("series_info", values, "_series_id = ?", new String[] { String.valueOf(seriesId) });
    }
    /**
     * Orders by getSortKey first; equal keys fall through to BookOrderComparator, so sort-last
     * flags and sort text decide ties. A new BookOrderComparator is created on each tie.
     */
    class TitleComparator implements Comparator<BookInfoSource> {
        public int compare(BookInfoSource lhs, BookInfoSource rhs) {
            int res = lhs.getSortKey().compareTo(rhs.getSortKey());
            if (res != 0) {
                return res;
            }
            return new BookOrderComparator().compare(lhs, rhs);
        }
    }

    // isSortLast() の書籍を後ろにし、次に getSortText() で比較する（null は先頭）
    class BookOrderComparator implements Comparator<BookInfoSource> {
        public int compare(BookInfoSource lhs, BookInfoSource rhs) {
            // Example: lhs sort-last and rhs not returns 1, putting lhs after; when both or
            // neither are sort-last the sort text decides, with lhs null and rhs "A" giving -1.
            if (lhs.isSortLast()) {
                if (!rhs.isSortLast())
                    return 1;
            } else {
                if (rhs.isSortLast())
                    return -1;
            }
            String s1 = lhs.getSortText();
            String s2 = rhs.getSortText();
            if (s1 == null) {
                if (s2 == null)
                    return 0;
                else
                    return -1;
            }
            if (s2 == null)
                return 1;
            return s1.compareTo(s2);
        }
    }
}
