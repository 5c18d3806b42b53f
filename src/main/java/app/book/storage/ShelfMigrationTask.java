/*
 * Rebuilds the local bookshelves from a list of server shelf JSON objects, as a background task
 * with a confirmation step before it. prepareSkinUpdate is the entry point: it collects the skin
 * ids the device lacks. If there are none, it starts the task at once. Otherwise a dialog asks the
 * user first, and on confirm deletePendingSkinFiles clears those skins' cover files and then
 * starts the task. In the background, migrateShelves replaces all shelves inside one SQLite
 * transaction and then syncs. The result code is mapped to the listener's onComplete or onFailed.
 * pendingSkinIds is filled by prepareSkinUpdate and read later by deletePendingSkinFiles, and
 * migration removes each processed entry from the shared shelves list.
 */
package app.book.storage;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfSetDao;
import app.db.BookshelfStore2;
import app.db.BookshelfInitializer;
import app.db.SkinDao;
import app.db.SkinDao2;

import app.books.api.BookshelfEntry;

import app.sync.ApiResultCode;

import app.valvizo.ReflectFile;

import xml.ResponseDocument;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.startup.SplashStartupTask;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * 本棚移行 AsyncTask。
 * トランザクション内で本棚データを SQLite に反映する。
 */
public class ShelfMigrationTask extends AsyncTaskWrapper {

    private Context context;
    private BookshelfEntry sourceData;
    /**
     * Elements are JSONObjects read through the keys shelfId, bookIds, shelfName and skinId;
     * migrateShelves removes each entry once it has been applied.
     */
    private List shelves;
    private BookshelfDao2 shelfStore;
    private SQLiteDatabase database;
    private BookDatabase bookStore;
    private SkinDao skinTable;
    private SkinDao2 skinRepository;
    private BookshelfSetDao bookshelfRepo;
    private BookshelfSetTransportActivity.TransportListener callback;
    /**
     * Stays null until prepareSkinUpdate runs, so that method must come before
     * deletePendingSkinFiles.
     */
    private List pendingSkinIds;

    public ShelfMigrationTask(Context context, BookshelfEntry sourceData, List shelves,
                               BookshelfDao2 shelfStore, BookDatabase bookStore,
                               SkinDao2 skinRepository, SQLiteDatabase database,
                               BookshelfSetTransportActivity.TransportListener callback) {
        this.context = context;
        this.sourceData = sourceData;
        this.shelves = shelves;
        this.shelfStore = shelfStore;
        this.bookStore = bookStore;
        this.skinRepository = skinRepository;
        // skinTable and bookshelfRepo are built over the same database handle as the other writes,
        // so their changes join the transaction opened in migrateShelves.
        this.skinTable = new SkinDao(database);
        this.database = database;
        this.bookshelfRepo = new BookshelfSetDao(database);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runMigration((Void[]) params);
    }

    /**
     * Any exception from migrateShelves, including JSONException from a missing key, becomes
     * UNEXPECTED_ERROR; otherwise the result is SUCCESS.
     */
    protected ApiResultCode runMigration(Void... params) {
        try {
            migrateShelves();
        } catch (Exception e) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
        return ApiResultCode.SUCCESS;
    }

    protected void handleResult(ApiResultCode result) {
        super.onPostExecute(result);
        // Every code other than SUCCESS reports onFailed, so onComplete is only reached after a
        // full migration.
        if (!ApiResultCode.SUCCESS.equals(result)) {
            callback.onFailed();
            return;
        }
        callback.onComplete();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Static helpers that take the task explicitly: OK deletes pending skin covers and starts the
     * migration, cancel only notifies the listener.
     */
    public static void onOkClick(ShelfMigrationTask task, View view) {
        task.deletePendingSkinFiles(view);
    }

    public static void onCancelClick(ShelfMigrationTask task, View view) {
        task.notifyCancelled(view);
    }

    private void notifyCancelled(View view) {
        callback.onCancelled();
    }

    /**
     * ネットワーク接続時、保留中スキンのカバーファイルを削除してから移行を開始する。
     */
    private void deletePendingSkinFiles(View view) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
        // Without a network the listener gets onFailed and the task is never started, so no shelf
        // data is changed.
        if (!networkAvailable) {
            callback.onFailed();
            return;
        }
        Iterator iterator = pendingSkinIds.iterator();
        while (iterator.hasNext()) {
            String skinId = (String) iterator.next();
            String coverPath = BookshelfSkin.getCoverPath(skinId, context);
            ReflectFile coverFile = new ReflectFile(coverPath);
            // Covers that are already absent are skipped, so a skin id listed twice causes no
            // error.
            if (coverFile.exists()) {
                coverFile.delete();
            }
        }
        executeOnThreadPool(new Void[0]);
    }

    /**
     * @param bookIds 書籍IDリスト
     * @param displayOrder 開始表示順
     */
    private void assignBooksToShelf(long shelfId, List bookIds, int displayOrder) {
        // The special id BookshelfStore2.MINUS_ONE routes the ids to the product-id list instead
        // of a numbered shelf.
        boolean isWishlistSpecial = BookshelfStore2.MINUS_ONE.equals(shelfId);
        if (isWishlistSpecial) {
            // UUID を productId に変換して保存
            ArrayList productIds = new ArrayList();
            Iterator iter = bookIds.iterator();
            while (iter.hasNext()) {
                String uuid = (String) iter.next();
                String productId;
                try {
                    productId = bookStore.findProductId(uuid);
                } catch (IllegalArgumentException noProductId) {
                    continue;
                }
                productIds.add(productId);
            }
            // When every UUID was skipped, nothing is saved and the display order is not
            // renumbered.
            if (productIds.isEmpty()) {
                return;
            }
            bookStore.saveBookList(true, productIds);
            bookStore.renumberDisplayOrder();
            return;
        }

        // Called while migrateShelves already holds a transaction, so this one nests inside it;
        // its writes only commit when the outer transaction commits.
        database.beginTransaction();
        int seq = 0;
        Iterator iter = bookIds.iterator();
        while (iter.hasNext()) {
            String bookId = (String) iter.next();
            boolean exists = bookStore.hasProduct(bookId);
            if (!exists) {
                continue;
            }
            // seq advances only when a book is actually added, so the orders stay contiguous: with
            // displayOrder 5 and ids [a, b, c] where b has no product, a gets 5 and c gets 6.
            boolean added = bookStore.addBook(bookId, shelfId, seq + displayOrder);
            if (added) {
                seq++;
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * skinId is not used here; books of a newly created shelf always start at display order 0.
     */
    private void assignBooksToNewShelf(long shelfId, List bookIds, String skinId) {
        assignBooksToShelf(shelfId, bookIds, 0);
    }

    private void migrateShelves() throws JSONException {
        database.beginTransaction();
        try {
            // 全本棚削除 -> 全本を未設置に
            bookStore.resetBookshelfId();
            shelfStore.deleteAll();

            // 新本棚を作成
            int totalShelves = shelves.size();
            if (totalShelves != 0) {
                int displayOrder = 0;
                Iterator iterator = shelves.iterator();
                while (true) {
                    boolean hasMore = iterator.hasNext();
                    if (!hasMore) break;
                    Object value = iterator.next();
                    JSONObject shelf = (JSONObject) value;
                    // The literal "undefined" marks a shelf that is not created locally; its books
                    // are added to the MINUS_ONE list instead.
                    String serverShelfId = shelf.getString("shelfId");
                    boolean isNonLocalShelf = "undefined".equals(serverShelfId);
                    if (!isNonLocalShelf) {
                        // bookIds is one string split by AppStrings.ha; the array is copied into
                        // an ArrayList so it can be iterated like the other lists.
                        String[] bookIdArray = shelf.getString("bookIds").split(AppStrings.ha);
                        ArrayList bookIdList = new ArrayList(Arrays.asList(bookIdArray));
                        String shelfTitle = shelf.getString("shelfName");
                        String skinId = shelf.getString("skinId");
                        String shelfUuid = shelf.getString("shelfId");
                        // Shelf display orders come from a counter that advances only for created
                        // shelves, so they stay 0, 1, 2 … even when "undefined" entries come
                        // between them.
                        long shelfId = shelfStore.createShelfWithUuid(shelfTitle, displayOrder, skinId, shelfUuid);
                        displayOrder++;
                        assignBooksToNewShelf(shelfId, bookIdList, skinId);
                        iterator.remove();
                        continue;
                    }
                    String[] bookIdArray = shelf.getString("bookIds").split(AppStrings.ha);
                    ArrayList bookIdList = new ArrayList(Arrays.asList(bookIdArray));
                    Long wishlistId = BookshelfStore2.MINUS_ONE;
                    // New entries are placed after the books already counted in that list, so
                    // earlier entries keep their positions.
                    int arrangeStart = bookStore.countShelfBooksNotLocal(wishlistId);
                    assignBooksToShelf(wishlistId, bookIdList, arrangeStart);
                    iterator.remove();
                }
                // 本棚が1つも作成されなかった場合は初期化する
                int shelfCount = shelfStore.countShelves();
                if (shelfCount <= 0) {
                    BookshelfInitializer.create(database, context).initialize();
                }
            }
            bookStore.removeBooksFromShelf(BookshelfStore2.MINUS_TWO);
            // The stored shelf set is replaced with the set id, name and update time from
            // sourceData.
            bookshelfRepo.replaceSet(sourceData.getSetId(), sourceData.getSetName(), sourceData.getSetUpdateTime());
            // 本棚のスキンIDを更新
            BookshelfDao2 dao = new BookshelfDao2(database);
            List summaries = dao.loadShelfSummaries();
            // The same timestamp is used for the order-change preference, the skin id update and
            // the purchase records, so all three match.
            long now = System.currentTimeMillis();
            AppPreferences.setBookshelvesOrderChangeTime(context, now);
            SplashStartupTask.updateSkinIds(database, dao, summaries, context, now);
            // 購入履歴を登録
            SplashStartupTask.insertPurchaseRecords(database, summaries, now);

            database.setTransactionSuccessful();
        } finally {
            // The transaction always ends; without setTransactionSuccessful, for example after a
            // JSONException, every change above is rolled back and the exception reaches
            // runMigration.
            database.endTransaction();
        }

        // 本棚移行完了後に同期
        (new BookshelfManager(context)).syncShelf();
    }

    /**
     * 手持ちにないスキンを集め、あれば確認ダイアログを表示し、なければ移行を開始する。
     */
    public void prepareSkinUpdate() {
        pendingSkinIds = new ArrayList();
        try {
            int totalShelves = shelves.size();
            // With no shelves, the method returns without starting the task and without calling
            // the listener.
            if (totalShelves == 0) {
                return;
            }
            // 旧スキンID -> 新スキンID の対応表を assets から読込
            AssetManager assetManager = context.getAssets();
            InputStream skinXml = assetManager.open(BookshelfSkin.skinMappingPath);
            ResponseDocument.ResponseElement root;
            try {
                ResponseDocument parser = new ResponseDocument(skinXml);
                root = parser.getRoot();
            } finally {
                // The stream is closed even if parsing throws; that exception then reaches the
                // outer catch and the listener gets onFailed.
                skinXml.close();
            }
            List skinElements = root.getChildren("skin");
            Map skinMapping = new HashMap();
            Iterator iter = skinElements.iterator();
            while (true) {
                boolean hasNext = iter.hasNext();
                if (!hasNext) break;
                Object value = iter.next();
                ResponseDocument.ResponseElement skinElem = (ResponseDocument.ResponseElement) value;
                List oldIds = skinElem.getChildren("oldSkinID");
                // Only the first oldSkinID and newSkinID child of each skin element is used; a
                // repeated old id keeps the last mapping read.
                String oldSkinId = ((ResponseDocument.ResponseElement) oldIds.get(0)).getText();
                List newIds = skinElem.getChildren("newSkinID");
                String newSkinId = ((ResponseDocument.ResponseElement) newIds.get(0)).getText();
                skinMapping.put(oldSkinId, newSkinId);
            }
            // 現在の本棚スキン id -> SkinRecord
            SkinDao2.SkinRecord[] dbSkins = skinRepository.getActive();
            Map skinIdMap = new HashMap();
            int len1 = dbSkins.length;
            int i = 0;
            // The first record is handled before the loop, which then starts at index 1; together
            // they key every active record by skinId, and an empty array leaves the map empty.
            if (0 >= len1) {
            } else {
                SkinDao2.SkinRecord rec = dbSkins[i];
                String recId = rec.skinId;
                skinIdMap.put(recId, rec);
                i = 1;
            }
            for (; i < len1; i++) {
                SkinDao2.SkinRecord rec = dbSkins[i];
                String recId = rec.skinId;
                skinIdMap.put(recId, rec);
            }
            // 現在存在する skinId 集合
            SkinDao.SkinInfo[] visibleSkins = skinTable.listVisible();
            Map visibleSkinMap = new HashMap();
            int len2 = visibleSkins.length;
            int j = 0;
            // Same pattern as above for visible skins, keyed by their id field.
            if (0 >= len2) {
            } else {
                SkinDao.SkinInfo info = visibleSkins[j];
                String infoId = info.id;
                visibleSkinMap.put(infoId, info);
                j = 1;
            }
            for (; j < len2; j++) {
                SkinDao.SkinInfo info = visibleSkins[j];
                String infoId = info.id;
                visibleSkinMap.put(infoId, info);
            }
            // 各本棚の skinId が手持ちスキンに含まれるかチェック
            Iterator shelfIter = shelves.iterator();
            while (shelfIter.hasNext()) {
                Object value = shelfIter.next();
                JSONObject shelf = (JSONObject) value;
                String serverShelfId = shelf.getString("shelfId");
                boolean isNonLocalShelf = "undefined".equals(serverShelfId);
                if (isNonLocalShelf) continue;
                String skinId = shelf.getString("skinId");
                boolean hasMappedSkin = skinMapping.containsKey(skinId);
                boolean hasOwnedSkin;
                // A mapped skin counts as owned when its new id is among the visible skins; an
                // unmapped one when its own id is among the active records. For example, old id A
                // mapped to B is pending unless B is visible.
                if (!hasMappedSkin) {
                    hasOwnedSkin = skinIdMap.containsKey(skinId);
                } else {
                    String mappedSkinId = (String) skinMapping.get(skinId);
                    hasOwnedSkin = visibleSkinMap.containsKey(mappedSkinId);
                }
                if (hasOwnedSkin) continue;
                pendingSkinIds.add(skinId);
            }
            int pendingCount = pendingSkinIds.size();
            if (pendingCount <= 0) {
                // Nothing is missing, so the migration starts with no dialog.
                executeOnThreadPool(new Void[0]);
                return;
            }
            String message = context.getString(2131755976);
            Dialog inputDialog = new InputDialog.Builder(context)
                    .setTitleVisible(true)
                    .setTitle(2131755975)
                    .setMessage(message)
                    .setPositiveVisible(true)
                    .setPositiveButton(2131755423, new ConfirmClickListener(this))
                    .setNegativeButton(2131755977, new CancelClickListener(this))
                    .create();
            // Not cancelable, so the dialog can only be closed with one of its two buttons, whose
            // listeners are built with this task.
            inputDialog.setCancelable(false);
            inputDialog.show();
        } catch (Exception e) {
            // Failures in reading assets, parsing XML, reading JSON or building the dialog all end
            // here as onFailed.
            callback.onFailed();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Casts the background result back to ApiResultCode; doInBackground always returns one.
        handleResult((ApiResultCode) result);
    }
}
