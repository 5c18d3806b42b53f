/*
 * Pulls bookshelf skin deliveries from the server page by page and mirrors them into the local
 * SQLite skin and shelf tables. fetchNextPage lazily opens the database and DAOs into static
 * fields, then requests either the stored nextUrl or the base URL with a page size and an optional
 * target date. processJson saves each page's skins in one transaction, stores execDate, and calls
 * fetchNextPage again while the response carries a nextUrl. Skins delivered as removed are
 * detached from every shelf using them, which moves those shelves to the default skin and may trim
 * them to its book limit. All state is static and shared through the single instance.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.books.api.BookshelfSkin;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.net.EpubException;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class DepotSyncTask extends AuthenticatedApiRequest {

    /**
     * Used for the first page only; later pages use the server-supplied nextUrl instead.
     */
    private static String url = ApiClient.withBaseUrl(ApiPaths.shelfDeliveryPath);

    /**
     * Every request goes through this one instance, so the static fields below act as its state.
     */
    private static DepotSyncTask instance = new DepotSyncTask();

    /**
     * Assigned only in fetchNextPage, so runTransaction and processJson need a prior fetchNextPage
     * call.
     */
    private static SQLiteDatabase database;

    private static Context context;

    private static SkinDao2 skinDao;
    private static BookshelfDao2 shelfDao;
    private static BookDatabase bookDao;

    /**
     * Continuation URL from the last processed page; null means the next fetch starts from the
     * base URL. It is left unchanged if a page fails before its nextUrl is read, so the next fetch
     * resumes there.
     */
    private static String nextUrl;
    /**
     * Sent as the maxSize argument on first-page requests only; continuation requests pass no
     * arguments.
     */
    private static int maxSize = 100;

    /**
     * Counts skins removed by delivery status 1 since the last resetProcessedCount.
     */
    private static int processedCount = 0;

    public static int getProcessedCount() {
        return processedCount;
    }

    private List parseList(JSONObject json) {
        return BookshelfSkin.parseSkins(json);
    }

    public static void resetProcessedCount() {
        processedCount = 0;
    }

    private static void addProcessedCount(int value) {
        processedCount += value;
    }

    /**
     * Each shelf using the skin goes through the trim-then-apply path onto the default skin, and
     * the skin row is deleted only after all its shelves have moved off it.
     */
    private void removeSkinIds(String skinId) {
        String[] ids = shelfDao.getIdsBySkin(skinId);
        int cnt = ids.length;
        for (int i = 0; i < cnt; i++) {
            updateSkinById(ids[i], AppStrings.DEFAULT_SKIN_ID);
        }
        skinDao.deleteSkin(skinId);
    }

    // Trims the shelf down to the skin's book limit before the skin is applied.
    private void updateSkinStatus(Long shelfId, String skinId) {
        boolean withinLimit = skinDao.isWithinBookLimit(context, skinId,
                shelfDao.countVisibleBooks(context, bookDao, shelfId));

        if (withinLimit) {
            shelfDao.updateSkin(shelfId, skinId, context, bookDao);
        } else {
            int cnt = shelfDao.countVisibleBooks(context, bookDao, shelfId);

            // Example: 120 visible books against a skin limit of 100 gives an excess of 20, which
            // is passed to trimShelf before the skin is set.
            int excess = cnt - skinDao.newShelfState(context, skinId).getBookCount();

            bookDao.trimShelf(shelfId, excess);
            shelfDao.updateSkin(shelfId, skinId, context, bookDao);
        }
    }

    private void updateSkinById(String shelfId, String skinId) {
        // Shelf IDs come back as strings from getIdsBySkin; a non-numeric one throws
        // NumberFormatException here.
        updateSkinStatus(Long.parseLong(shelfId), skinId);
    }

    /**
     * If restoreInternal throws, setTransactionSuccessful is skipped and endTransaction in the
     * finally block rolls back any partial change.
     */
    public static void runTransaction() {
        try {
            database.beginTransaction();
            skinDao.restoreInternal();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static ApiResultCode fetchNextPage(Context ctx) throws EpubException {

        // A loginState of 99 returns SUCCESS with no request and no database setup.
        if (ApplicationStatus.loginState == 99) {
            return ApiResultCode.SUCCESS;
        }

        // If any of the four is missing, all are rebuilt from ctx, so the DAOs always share the
        // one writable database.
        if (context == null || shelfDao == null || skinDao == null || bookDao == null) {
            context = ctx;
            database = DatabaseHelper.getInstance(ctx).getWritableDatabase();
            shelfDao = new BookshelfDao2(database);
            skinDao = new SkinDao2(database);
            bookDao = new BookDatabase(ctx, database);
        }

        // Continuation pages are fetched exactly as the server gave them, with no extra arguments.
        if (nextUrl != null) {
            return instance.get(nextUrl, null, ctx);
        }

        Map args = new HashMap();

        String date = AppPreferences.getBookshelfDesignDeliveryExecDate(ctx);
        if (date != null) {
            args.put("targetDate", date);
            args.put("maxSize", String.valueOf(maxSize));
            return instance.get(url, args, ctx);
        }

        args.put("maxSize", String.valueOf(maxSize));

        return instance.get(url, args, ctx);
    }

    private void saveSkins(List skins) {
        int length = skins.size();
        for (int i = 0; i < length; i++) {
            BookshelfSkin skin = (BookshelfSkin) skins.get(i);

            String skinId = skin.getSkinId();
            String skinName = skin.getSkinName();

            String skinNameKana = skin.getSkinNameKana();

            String installUrl = skin.getLicenceUnitUrl();
            // An empty or null licence URL is stored as the text "null" rather than as a null
            // value.
            installUrl = EpubTextUtils.isNullOrEmpty(installUrl) ? "null" : installUrl;
            // These parseInt calls throw on missing or non-numeric fields, which aborts the whole
            // page transaction in processJson, so none of that page's skins are kept.
            int androidProductVersion = Integer.parseInt(skin.getProductVersionSys());
            int fileVersion = Integer.parseInt(skin.getFileVersion());
            String logoUrl = skin.getThumbnailImageUrl();
            String buyDate = skin.getBuyTime();
            int bookCount = Integer.parseInt(skin.getBookCount());

            Integer seriesId = null;
            try {
                String seriesIdValue = skin.getSeriesId();
                // An empty value or the literal text "null" means no series; a value that fails to
                // parse is logged and also left null.
                if (EpubTextUtils.isNullOrEmpty(seriesIdValue)
                        || "null".equalsIgnoreCase(seriesIdValue)) {
                } else {
                    seriesId = Integer.valueOf(skin.getSeriesId());
                }
            } catch (Exception ex) {
                if (KReaderLog.enabled) {
                    KReaderLog.error("seriesId(" + skin.getSeriesId() + ") cannot parse to Integer",
                            ex);
                }
            }

            String seriesName = null;
            try {
                seriesName = skin.getSeriesName();
                if (EpubTextUtils.isNullOrEmpty(seriesName) || "null".equalsIgnoreCase(seriesName)) {
                    seriesName = null;
                }
            } catch (Exception ex) {
                seriesName = null;
            }

            String seriesNameKana = null;
            try {
                seriesNameKana = skin.getSeriesNameKana();
                if (EpubTextUtils.isNullOrEmpty(seriesNameKana) || "null".equalsIgnoreCase(seriesNameKana)) {
                    seriesNameKana = null;
                }
            } catch (Exception ex) {
                seriesNameKana = null;
            }

            // Deleted IDs are gathered into a map used as a set; a skin listed there is skipped
            // whatever its delivery status.
            Map deleted = new HashMap();
            String[] deletedSkinIds = skinDao.getDeletedIds();
            int deletedLength = deletedSkinIds.length;
            for (int j = 0; j < deletedLength; j++) {
                String k = deletedSkinIds[j];
                deleted.put(k, k);
            }

            if (!deleted.containsKey(skinId)) {
                // Status 0 inserts a new skin or updates an existing one, and status 1 removes an
                // existing skin and counts it. A status 1 for an unknown skin, or any other
                // status, changes nothing.
                int deliveryStatus = Integer.parseInt(skin.getDeliveryStatus());

                boolean exist = skinDao.exists(skinId);
                if (!exist) {
                    if (deliveryStatus == 0) {
                        skinDao.insertSkin(skinId, skinName, skinNameKana, installUrl, bookCount,
                                androidProductVersion, fileVersion, logoUrl, false, buyDate,
                                seriesId, seriesName, seriesNameKana);
                    }
                } else {
                    if (deliveryStatus == 0) {
                        skinDao.updateSkin(skinId, skinName, skinNameKana, bookCount,
                                androidProductVersion, fileVersion, logoUrl, buyDate,
                                seriesId, seriesName, seriesNameKana);
                    } else if (deliveryStatus == 1) {
                        removeSkinIds(skinId);
                        addProcessedCount(1);
                    }
                }
            } else {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("SkinId(" + skinId + ") is wait for depot, will be skip to update.");
                }
            }
        }
    }

    @Override
    protected int getTimeout() {
        return 8000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject json, Object... os)
            throws EpubException {

        List skins = parseList(json);
        try {

            // All skins of a page commit together; an exception from saveSkins rolls the page back
            // and leaves execDate and nextUrl untouched.
            database.beginTransaction();
            saveSkins(skins);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        try {
            AppPreferences.setBookshelfDesignDeliveryDate(context, json.getString("execDate"));
            // A missing, null or empty nextUrl ends paging and clears the stored continuation.
            if (json.isNull("nextUrl") ||
                    EpubTextUtils.isNullOrEmpty(json.getString("nextUrl"))) {
                nextUrl = null;
                return ApiResultCode.SUCCESS;
            }

            nextUrl = json.getString("nextUrl");
            // Each further page is fetched from inside this call, so the last page's result is
            // returned back up the chain of nested calls.
            return fetchNextPage(context);
        } catch (JSONException e) {
            // A missing execDate also lands here, after the page's skins are already committed.
            throw new EpubException(e);
        }
    }
}
