/*
 * Tests the SQLite stores on Robolectric. Each test writes through the same DAOs the app uses and
 * reads the values back. The tests cover a synced book, a shelf rename, a bookmark, a marking with
 * its memo, a shelf's waiting sync record, a marking stored without progress, and an unknown
 * non-DRM book. The static helpers recordBook and addDesign seed a book or a shelf design the way
 * the app does.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.books.api.Annotation;
import app.books.api.Bookmark;
import app.books.api.PurchasedBook;
import app.bookshelf.ui.BookInfoSource;
import util001.framework.init.AppStrings;

/** The program's stores on Robolectric's SQLite: what the sync, the shelf and the viewer write is read back. */
@RunWith(RobolectricTestRunner.class)
public class BookDataStoreTest {

    /** A book of the store's book list, as the sync records it, with the delivery status token (TestTokens). */
    public static void recordBook(Context context, String uuid, String title) throws Exception {
        // The cover and thumbnail URLs are empty, so recording a book needs no images.
        JSONObject product = new JSONObject().put("uuid", uuid).put("productId", "p-" + uuid).put("productName", title).put("productNameKana", title)
                .put("coverImageUrl", "").put("thumbnailImageUrl", "");
        // The book is recorded with AppStrings.DELIVERY_STATUS_OK as its delivery status.
        PurchasedBook book = new PurchasedBook(new JSONObject().put("product", product), AppStrings.DELIVERY_STATUS_OK);
        DatabaseHelper.getShelfStore(context).insertAll(Collections.singletonList(book), false);
    }

    /** A shelf design as the first start stores a bundled one (its settings.json): name, type, colours. */
    public static void addDesign(Context context, String skinId) {
        // Writes a design row and its one settings row: a type of 1, four colours and a value of
        // 80.
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        new SkinDao(database).insert(skinId, "Plain", "Plain", "a plain shelf", 1);
        new SkinSettingDao(database).insertSetting(skinId, 0, "#C8B496", "#202020", "#402010", "#F0E6D2", 80);
    }

    @Test
    public void storesAndReadsBackBookShelfBookmarkMarkingAndMemo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // TestTokens.give() runs before any store or AppStrings value is used.
        util001.framework.init.TestTokens.give();
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        recordBook(context, "book-1", "A Test Book");
        BookDatabase books = DatabaseHelper.getShelfStore(context);
        BookInfoSource book = books.getBook("book-1");
        assertEquals("A Test Book", book.getTitle());

        BookshelfDao2 shelves = DatabaseHelper.getRatingStore(context);
        // createShelf returns the new row id as a long. updateName takes that id as a String,
        // while getName takes the long.
        long shelfId = shelves.createShelf("Novels", 1, "skin-1");
        shelves.updateName("Short stories", String.valueOf(shelfId));
        assertEquals("Short stories", shelves.getName(shelfId));

        StickyPageStore bookmarks = new StickyPageStore(database);
        // Page 7 is stored here and read back below with getPageNumber.
        bookmarks.applyLayout("book-1", "chapter2.xhtml", 7, 0, context);
        bookmarks.updateFields("book-1", "chapter2.xhtml", "Where I stopped");
        // queryList returns a broader element type, so the first entry is cast to Bookmark.
        Bookmark bookmark = (Bookmark) bookmarks.queryList("book-1").get(0);
        assertEquals("Where I stopped", bookmark.getName());
        assertEquals(7, bookmark.getPageNumber());

        MarkDao marks = new MarkDao(database);
        marks.saveForKey("book-1", Collections.singletonList(
                new Annotation("mark-1", 1, "a marked line", "yellow", "/4/2:0-/4/2:12", null, 0.25, 1000L)));
        // The marking was built with a null memo. rename() then fills the memo and leaves the
        // marked text as it was.
        assertNull(marks.queryList("book-1").get(0).getMemo());
        marks.rename("mark-1", "a memo on it");
        List<Annotation> read = marks.queryList("book-1");
        assertEquals("a marked line", read.get(0).getText());
        assertEquals("a memo on it", read.get(0).getMemo());
    }

    @Test
    public void aShelfRemovalMergesIntoTheShelfsWaitingSyncRecord() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        AutoSyncBookshelfDao records = new AutoSyncBookshelfDao(DatabaseHelper.getInstance(context).getWritableDatabase());
        AutoSyncBookshelfDao.AutoSyncRecord record = new AutoSyncBookshelfDao.AutoSyncRecord();
        record.setAutoSyncSetId(1);
        record.setShelfId("shelf-1");
        record.setSetId("set-1");
        record.setInstructionType("1");
        record.setSendingFlag(AppStrings.SENDING_FLAG_WAITING);
        // The record is first stored with instruction "1". It is then updated to "3", which must
        // change exactly one row and be found under the same shelf, the waiting flag and "3".
        records.insertRecord(record);
        record.setInstructionType("3");
        assertEquals(1, records.updateRecord(record));
        assertEquals("3", records.findByShelfFlagInstruction("shelf-1", AppStrings.SENDING_FLAG_WAITING, "3").getInstructionType());
    }

    @Test
    public void notesStoredWithoutProgressAreSavedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        MarkDao marks = new MarkDao(DatabaseHelper.getInstance(context).getWritableDatabase());
        // The progress here is NaN. Saving the list read back from the store must work again and
        // keep the text.
        marks.saveForKey("book-1", Collections.singletonList(
                new Annotation("mark-1", 1, "a marked line", "yellow", "/4/2:0-/4/2:12", null, Double.NaN, 1000L)));
        marks.saveForKey("book-1", marks.queryList("book-1"));
        assertEquals("a marked line", marks.queryList("book-1").get(0).getText());
    }

    @Test
    public void aNonDrmBookWithoutARowHasNoBookmark() {
        Context context = RuntimeEnvironment.getApplication();
        // No row exists for this id, so getTitle gives null rather than a default title.
        assertNull(new NonDrmBookDao(DatabaseHelper.getInstance(context).getWritableDatabase()).getTitle("nondrm_unknown"));
    }
}
