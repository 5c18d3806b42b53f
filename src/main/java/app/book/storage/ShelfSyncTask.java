/*
 * Replaces the local bookshelves with a list of shelf JSON objects from a bookshelf set, then
 * reports the outcome to a transport listener. startSync first checks whether any shelf uses a
 * skin that is missing on the device. If none is missing it starts the background task at once;
 * otherwise it shows a dialog first. confirmSync starts the task only when the network is
 * available. In the background, runSync calls syncShelves, which in one database transaction
 * clears the shelves, inserts each shelf with its books and cover, makes sure at least one shelf
 * exists and stores the set details. onResult then calls onComplete or onFailed on the listener.
 */
package app.book.storage;

import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.BookshelfSortOrder;
import app.bookshelf.ui.ServerBookInfo;

import app.books.api.BookshelfEntry;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfInitializer;
import app.db.BookshelfSetDao;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao;
import app.db.SkinDao2;

import app.valvizo.ReflectFile;

import app.sync.ApiResultCode;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class ShelfSyncTask extends AsyncTaskWrapper {

    private BookshelfDao bookDao;

    private CoverDao coverDao;

    private BookshelfSetDao setDao;

    private SkinDao skinDao;

    private BookshelfDao2 shelfDao;

    private BookDatabase bookDatabase;

    private SkinDao2 skinDao2;

    private Context context;

    /**
     * Holds JSONObject shelf entries; syncShelves removes each entry as it handles it, so the list
     * shrinks while the task runs.
     */
    private List shelfList;

    private SQLiteDatabase database;

    private BookshelfEntry bookshelfEntry;

    /**
     * Gets exactly one outcome per path: onCancelled, onFailed or onComplete.
     */
    private BookshelfSetTransportActivity.TransportListener listener;

    public ShelfSyncTask(Context context, BookshelfEntry bookshelfEntry, List list, BookshelfDao2 bookshelfDao2, BookDatabase bookDatabase, SkinDao2 skinDao2, SQLiteDatabase database, BookshelfSetTransportActivity.TransportListener transportListener) {
        this.context = context;
        this.bookshelfEntry = bookshelfEntry;
        this.shelfList = list;
        this.shelfDao = bookshelfDao2;
        this.bookDatabase = bookDatabase;
        this.skinDao2 = skinDao2;
        this.database = database;
        // These four DAOs are built on the same database handle that syncShelves opens its
        // transaction on.
        this.bookDao = new BookshelfDao(this.database);
        this.coverDao = new CoverDao(this.database);
        this.setDao = new BookshelfSetDao(this.database);
        this.skinDao = new SkinDao(database);
        this.listener = transportListener;
    }

    /**
     * Static bridge so that a click listener holding only the task can reach the private confirm
     * logic.
     */
    public static void onConfirmClick(ShelfSyncTask task, View view) {
        task.confirmSync(view);
    }

    public static void onCancelClick(ShelfSyncTask task, View view) {
        task.cancelSync(view);
    }

    private void cancelSync(View view) {
        this.listener.onCancelled();
    }

    private void confirmSync(View view) {
        final boolean networkAvailable = NetworkUtils.isNetworkAvailable(this.context);
        if (networkAvailable) {
            // Without a network the task is never started, and the listener hears onFailed
            // straight away.
            executeOnThreadPool(new Void[0]);
        } else {
            this.listener.onFailed();
        }
    }

    private void syncShelves() throws JSONException {
        // Every step until setTransactionSuccessful commits together. If any exception is thrown,
        // endTransaction in the finally block rolls all the writes back, and the exception reaches
        // runSync.
        this.database.beginTransaction();
        try {
            this.bookDatabase.resetBookshelfId();
            // Existing shelves and their book links are cleared first, so the incoming list fully
            // replaces the local state instead of merging with it.
            this.shelfDao.deleteAll();
            int size = this.shelfList.size();
            // With an empty list the ordering preferences are left unchanged, and the code falls
            // through to create the default shelf.
            if (size != 0) {
                int value = BookshelfSortOrder.CREATE_AT.getValue();
                if (this.bookshelfEntry.getAutoOrder() != null) {
                    // A non-numeric autoOrder throws NumberFormatException, which rolls back the
                    // whole sync.
                    value = Integer.parseInt(this.bookshelfEntry.getAutoOrder());
                }
                // Stays 0 when the set has no manual order time.
                long millis = 0;
                if (this.bookshelfEntry.getManualOrderTime() != null) {
                    millis = DatabaseHelper.toMillis(FormatUtils.parseIsoDate(this.bookshelfEntry.getManualOrderTime()));
                }
                AppPreferences.setBookshelvesOrder(this.context, value, millis);
                // Counts inserted shelves only and is stored as each shelf's version. For example,
                // with the list [undefined, A, B], A gets 0 and B gets 1, because the skipped
                // entry does not increment it.
                int i = 0;
                Iterator it = this.shelfList.iterator();
                while (it.hasNext()) {
                    JSONObject shelf = (JSONObject) it.next();
                    // The "undefined" pseudo-shelf is not stored as a shelf; only
                    // countShelfBooksNotLocal is called for it before it is dropped.
                    if ("undefined".equals(shelf.getString("shelfId"))) {
                        this.bookDatabase.countShelfBooksNotLocal(BookshelfStore2.MINUS_ONE);
                        it.remove();
                        continue;
                    }
                    String shelfId = shelf.getString("shelfId");
                    String shelfName = shelf.getString("shelfName");
                    String skinSettingId = shelf.getString("skinSettingId");
                    String autoOrder = shelf.getString("autoOrder");
                    String autoOrderHistory = shelf.getString("autoOrderHistory");
                    String groupStatus = shelf.getString("groupStatus");
                    // The shelf is carried in book-shaped fields: fileName holds autoOrder,
                    // filePath holds autoOrderHistory, fileSize holds the display size,
                    // lastModified holds skinSettingId and downloadState holds groupStatus.
                    ServerBookInfo serverBookInfo = new ServerBookInfo();
                    serverBookInfo.setTitle(shelfName);
                    serverBookInfo.setAuthor(AppStrings.SHELF_AUTHOR);
                    serverBookInfo.setVersion(i);
                    serverBookInfo.setCoverUrl("");
                    serverBookInfo.setFileName(autoOrder);
                    serverBookInfo.setFilePath(autoOrderHistory);
                    // A missing additionalInfo falls back to the MEDIUM display size; otherwise
                    // its styleSize string must parse as an integer.
                    if (shelf.isNull("additionalInfo")) {
                        serverBookInfo.setFileSize(BookshelfDisplaySize.MEDIUM.getValue());
                    } else {
                        serverBookInfo.setFileSize(Integer.parseInt(shelf.getJSONObject("additionalInfo").getString("styleSize")));
                    }
                    serverBookInfo.setLastModified(skinSettingId);
                    serverBookInfo.setDownloadState(Integer.parseInt(groupStatus));
                    if (!shelf.isNull("createDate")) {
                        // The ISO date becomes epoch milliseconds; the round trip through
                        // String.valueOf and Long.parseLong gives back the same number.
                        serverBookInfo.setCreatedAt(Long.parseLong(String.valueOf(DatabaseHelper.toMillis(FormatUtils.parseIsoDate(shelf.getString("createDate"))))));
                    }
                    if (!shelf.isNull("manualOrderTime")) {
                        serverBookInfo.setUpdatedAt(Long.parseLong(String.valueOf(DatabaseHelper.toMillis(FormatUtils.parseIsoDate(shelf.getString("manualOrderTime"))))));
                    }
                    // The returned row id links this shelf's books, book order and cover row.
                    long shelfRowId = this.shelfDao.insertShelf(serverBookInfo, shelfId);
                    i++;
                    if (!shelf.isNull("books")) {
                        JSONArray books = shelf.getJSONArray("books");
                        this.bookDao.syncBooksFromJson(shelfRowId, books);
                        // The stored book ids are rebuilt from the shelf's autoOrder and
                        // autoOrderHistory after its books are synced, so the books must be
                        // written first.
                        this.shelfDao.updateBookIds(String.valueOf(shelfRowId), AutoSyncBookshelfReceiverUtil.joinBookIds(shelfRowId, autoOrder, autoOrderHistory, this.bookDatabase, this.shelfDao));
                    }
                    String coverType = shelf.getString("coverType");
                    String originalId = shelf.getString("originalId");
                    String displayFlag = shelf.getString("displayFlag");
                    String xPos = shelf.getString("xPos");
                    String yPos = shelf.getString("yPos");
                    String width = shelf.getString("width");
                    String height = shelf.getString("height");
                    // An empty cover type means no cover, so any original id is discarded along
                    // with it.
                    if (EpubTextUtils.isNullOrEmpty(coverType)) {
                        coverType = String.valueOf(CoverDao.CoverType.NOT_SET.value);
                        originalId = "";
                    } else if (String.valueOf(CoverDao.CoverType.V1.value).equals(coverType)) {
                        SkinDao2.SkinDetail skinDetail = new SkinDao2.SkinDetail();
                        skinDetail.skinId = originalId;
                        try {
                            this.skinDao2.loadDetails(skinDetail);
                            // The skin is applied again when it is out of date or unavailable, so
                            // that its shelf image exists on disk before it is read below.
                            if (skinDetail.needsUpdate(this.context) || !skinDetail.isAvailable(this.context)) {
                                BookshelfSkin.applySkin(skinDetail, this.skinDao2, this.context);
                            }
                            String imagePath = this.context.getFilesDir().getAbsolutePath() + AppStrings.SKIN_IMAGE_PATH + BookshelfSkin.getBookshelfImageName(originalId);
                            KReaderLog.warn(imagePath + AppStrings.SKIN_PATH_LOG_PART + new ReflectFile(imagePath).exists());
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                            // If the image cannot be decoded, nothing is saved, but the cover row
                            // is still inserted with the V1 type.
                            if (bitmap != null) {
                                KReaderLog.warn("bitmap : " + bitmap.getByteCount());
                                CoverImageUtils.saveImage(this.context, originalId, bitmap);
                            }
                        } catch (IllegalArgumentException unused) {
                            KReaderLog.warn(" V1 skinId is not exist ");
                            originalId = "";
                            coverType = String.valueOf(CoverDao.CoverType.NOT_SET.value);
                        }
                    }
                    // coverType and displayFlag must be integer strings here; a parse failure
                    // rolls back every shelf written so far.
                    this.coverDao.insertCover(shelfRowId, Integer.parseInt(coverType), originalId, Integer.parseInt(displayFlag), xPos, yPos, width, height, CoverDao.defaultRatio);
                    // Removed only after the shelf, its books and its cover are written; an
                    // exception earlier leaves the entry in the list.
                    it.remove();
                }
            }
            // Makes sure at least one shelf exists even when the list was empty or held only the
            // "undefined" entry.
            if (this.shelfDao.countShelves() <= 0) {
                BookshelfInitializer bookshelfInitializer = BookshelfInitializer.create(this.database, this.context);
                bookshelfInitializer.addDefaultShelf();
            }
            this.bookDatabase.addBooksToShelf(BookshelfStore2.MINUS_TWO);
            // The set details are stored last, inside the transaction, so they are committed only
            // together with the shelves.
            this.setDao.replaceSet(this.bookshelfEntry.getSetId(), this.bookshelfEntry.getSetName(), this.bookshelfEntry.getSetUpdateTime());
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        // Runs only after a commit; when an exception is thrown it is skipped, because that
        // exception leaves the method before this line.
        new BookshelfManager(this.context).refreshDefault();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runSync((Void[]) params);
    }

    /**
     * Starts the sync at once, or first asks the user when a shelf refers to a skin
     * that is not available on this device.
     */
    public void startSync() {
        // An empty list has no skins to check, so the task starts at once.
        try {
            // Any exception in this method, including a JSON key lookup failing, is caught below
            // and reported as onFailed.
            int size = this.shelfList.size();
            if (size == 0) {
                executeOnThreadPool(new Void[0]);
                return;
            }
            SkinDao2.SkinRecord[] activeSkins = this.skinDao2.getActive();
            SkinDao.SkinInfo[] visibleSkins = this.skinDao.listVisible();
            Iterator it = this.shelfList.iterator();
            boolean skinMissing = false;
            while (it.hasNext()) {
                JSONObject shelf = (JSONObject) it.next();
                // The "undefined" pseudo-shelf and shelves without a skinSettingId are not
                // checked, whatever their cover type.
                if ("undefined".equals(shelf.getString("shelfId"))) {
                    continue;
                }
                if (shelf.isNull("skinSettingId")) {
                    continue;
                }
                String coverType = shelf.getString("coverType");
                // V1 covers are matched by originalId against the active skin records, and V2
                // covers by skinSettingId against the visible skins. Other cover types count as
                // present.
                if (coverType.equals(String.valueOf(CoverDao.CoverType.V1.value))) {
                    String originalId = shelf.getString("originalId");
                    HashMap map = new HashMap();
                    for (SkinDao2.SkinRecord skinRecord : activeSkins) {
                        map.put(skinRecord.skinId, skinRecord);
                    }
                    if (!map.containsKey(originalId)) {
                        skinMissing = true;
                        // The first missing skin ends the scan, since a single one is enough to
                        // show the dialog.
                        break;
                    }
                } else if (coverType.equals(String.valueOf(CoverDao.CoverType.V2.value))) {
                    String skinSettingId = shelf.getString("skinSettingId");
                    HashMap map = new HashMap();
                    for (SkinDao.SkinInfo skinInfo : visibleSkins) {
                        map.put(skinInfo.id, skinInfo);
                    }
                    if (!map.containsKey(skinSettingId)) {
                        skinMissing = true;
                        break;
                    }
                }
            }
            if (!skinMissing) {
                executeOnThreadPool(new Void[0]);
                return;
            }
            String message = this.context.getString(2131755976);
            Dialog dialog = new InputDialog.Builder(this.context).setTitleVisible(true).setTitle(2131755975).setMessage(message).setMessageVisible(true).setPositiveButton(2131755423, new SecondaryClickListener(this)).setNegativeButton(2131755977, new PrimaryClickListener(this)).create();
            // Not cancelable, so the dialog can only be closed through one of its two buttons.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception unused) {
            this.listener.onFailed();
        }
    }

    /**
     * Turns any exception from syncShelves into UNEXPECTED_ERROR. By that point the transaction
     * has already been rolled back.
     */
    protected ApiResultCode runSync(Void... voidArr) {
        try {
            syncShelves();
            return ApiResultCode.SUCCESS;
        } catch (Exception unused) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    protected void onResult(ApiResultCode apiResultCode) {
        super.onPostExecute(apiResultCode);
        // Any code other than SUCCESS, including null, is reported as a failure.
        if (!ApiResultCode.SUCCESS.equals(apiResultCode)) {
            this.listener.onFailed();
        } else {
            this.listener.onComplete();
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        onResult((ApiResultCode) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
