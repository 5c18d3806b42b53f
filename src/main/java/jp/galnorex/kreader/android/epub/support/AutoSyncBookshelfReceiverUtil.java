/*
 * Applies a bookshelf-set sync payload from a JSON string to the local database. execSync parses
 * the JSON into a SyncResponse holding ShelfEntry items and checks the set id against the stored
 * one. It then saves the sort preferences, optionally refreshes the book list and skins, and
 * downloads any skins that are missing or outdated. mergeDifferenceSet writes the shelf changes
 * inside one transaction, and endSync commits or rolls it back. The calls must run in that order:
 * parse, list sync, download, merge, end. The instance shares one writable database handle across
 * its DAOs, plus the syncSucceeded flag that downloadSkins sets and collectDownloadTargets reads.
 */
package jp.galnorex.kreader.android.epub.support;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.BookshelfSortOrder;
import app.bookshelf.ui.ServerBookInfo;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfStore;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.download.DownloadServices;
import app.exceptions.AssetException;
import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.BookDownloader;
import app.sync.BookListSyncService;
import app.sync.BookshelfSyncService;
import app.sync.DepotSyncTask;
import app.sync.ProductInfo;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * Every DAO field is built on the same writable database handle, so all writes made by
 * mergeDifferenceSet and its helpers belong to the one transaction that mergeDifferenceSet begins.
 */
public class AutoSyncBookshelfReceiverUtil {
    private Activity hostActivity;
    private Context appContext;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private BookshelfStore bookshelfDao;
    private BookDatabase bookDao;
    private SkinDao2 skinDao;
    private CoverDao skinSettingDao;
    private BookshelfDao shelfBookDao;
    private BookshelfDao2 shelfDao;
    private ApplicationStatus appStatus;
    /**
     * Set from BookListVersionUpTask's static success count, and only when that count is positive.
     * Otherwise it keeps the 0 assigned in the constructor.
     */
    public int addedCount;
    /**
     * Set from DepotSyncTask's static processed count, and only when that count is positive during
     * a skin sync.
     */
    public int updatedCount;
    /**
     * Shown and dismissed once per skin download. Every show and dismiss goes through
     * runOnUiThread because downloadSkins runs on the caller's thread.
     */
    private ProgressDialog progressDialog;
    // 今回の同期処理内結果 (ダウンロード失敗の判定)
    private boolean syncSucceeded = true;
    private static boolean testMode;

    /**
     * The activity's Application must be an ApplicationStatus, or the cast throws
     * ClassCastException. The database is opened before the DAOs because each DAO is constructed
     * with it.
     */
    public AutoSyncBookshelfReceiverUtil(Activity activity, ProgressDialog progressDialog) {
        hostActivity = activity;
        appContext = activity.getApplicationContext();
        appStatus = (ApplicationStatus) activity.getApplication();
        dbHelper = DatabaseHelper.getInstance(appContext);
        database = dbHelper.getWritableDatabase();
        bookshelfDao = new BookshelfStore(activity, database);
        bookDao = new BookDatabase(appContext, database);
        skinDao = new SkinDao2(database);
        skinSettingDao = new CoverDao(database);
        shelfBookDao = new BookshelfDao(database);
        shelfDao = new BookshelfDao2(database);
        this.progressDialog = progressDialog;
        addedCount = 0;
        updatedCount = 0;
    }

    /**
     * Returns UNEXPECTED_ERROR in three cases: the JSON cannot be parsed, the set id differs from
     * the stored one, or the list sync fails. Number-format errors from autoOrder, and from
     * anything collectDownloadTargets parses before its transaction, are not caught here and
     * propagate to the caller.
     */
    public ApiResultCode execSync(String json) {
        if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.execSync on "
                + hostActivity.getClass().getSimpleName());
        SyncResponse response = parseSyncResponse(json);
        if (response == null) {
            return unexpectedError();
        }

        //更新あるかチェック
        if (!EpubTextUtils.isNullOrEmpty(response.setId)) {
            //セットID一致するかチェック
            if (response.setId.equals(getSetId())) {
                // The default order is CREATE_AT. A present autoOrder must be numeric text, or
                // Integer.parseInt throws.
                int order = BookshelfSortOrder.CREATE_AT.getValue();
                if (response.autoOrder != null) {
                    order = Integer.parseInt(response.autoOrder);
                }
                // The time stays 0 when the server sends no manualOrderTime. Otherwise the ISO
                // date is converted to milliseconds.
                long time = 0;
                if (response.manualOrderTime != null) {
                    time = DatabaseHelper.toMillis(FormatUtils.parseIsoDate(response.manualOrderTime));
                }
                AppPreferences.setBookshelvesOrder(appContext, order, time);

                //保有本一覧とスキン一覧の同期を行う
                if (response.hasNewBooks || response.hasNewSkins) {
                    boolean result = syncSkinsAndBookshelves(response);
                    if (!result) {
                        if (KReaderLog.enabled) {
                            KReaderLog.warn("一覧更新失敗");
                        }

                        return unexpectedError();
                    }
                }
                // Downloads the needed skins first. The merge runs only if every download
                // succeeded, or if none was needed.
                return collectDownloadTargets(response);
            } else {
                //一致しない場合
                if (KReaderLog.enabled) {
                    KReaderLog.warn("本棚セットIDが一致しない");
                }
                return unexpectedError();
            }
        } else {
            //更新なし
            if (KReaderLog.enabled) {
                KReaderLog.warn("更新なし");
            }
            // A null response makes syncSkinsAndBookshelves run the book-list sync whenever a
            // token exists. This branch returns SUCCESS whatever that call returns.
            syncSkinsAndBookshelves(null);
            return ApiResultCode.SUCCESS;
        }
    }

    /**
     * The stored set id that execSync compares with response.setId.
     */
    public String getSetId() {
        return bookshelfDao.bookshelfSetDao.getBookshelfSetId();
    }

    public int getAddedCount() {
        return addedCount;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    /**
     * Returns the receive version, which endSync writes through saveLatestVersion.
     */
    public Long getUpdateVersion() {
        return bookshelfDao.bookshelfSetDao.getUpdateReceiveVersion();
    }

    public void resetSetInfo() {
        bookshelfDao.bookshelfSetDao.resetBookshelfSet();
    }

    /**
     * True only when a bookshelf set is stored and the auto-sync preference is also on.
     */
    public boolean hasPendingSync() {
        if (bookshelfDao.bookshelfSetDao.hasBookshelfSet()) {
            boolean sync = AppPreferences.isAutoSyncBookshelfSetState(appContext);
            if (sync) {
                return true;
            }
        }

        return false;
    }

    /**
     * Closes the transaction opened by mergeDifferenceSet, so it must run exactly once after each
     * beginTransaction. On failure, endTransaction without setTransactionSuccessful rolls back
     * every write made since beginTransaction.
     */
    private ApiResultCode endSync(SyncResponse response, boolean success) {
        if(KReaderLog.enabled) KReaderLog.warn("endSync " + success);
        if (!success) {
            database.endTransaction();
            return ApiResultCode.UNEXPECTED_ERROR;
        }

        //dbに登録されていない本を削除
        bookshelfDao.bookshelfBookDao.deleteUnregisteredBooks();

        // The same updateVersion is stored as both the receive and the send version. A payload
        // without updateVersion stores 0 in both.
        saveLatestVersion(response.updateVersion);
        saveUpdateVersion(response.updateVersion);

        database.setTransactionSuccessful();
        database.endTransaction();
        return ApiResultCode.SUCCESS;
    }

    /*
     * JSONObject として読み込んだ JSON ファイルから String の値を取得する。
     * 値が存在しない、もしくは null の場合は null を返す。
     */
    private String getStringOrNull(JSONObject json, String tag) throws JSONException {
        return json.isNull(tag) ? null : json.getString(tag);
    }

    /*
     * JSONObject として読み込んだ JSON ファイルから long の値を取得する。
     * 値が存在しない、もしくは null の場合は 0 を返す。
     */
    private long getLongOrZero(JSONObject json, String tag) throws JSONException {
        // A present value that is not numeric makes getLong throw JSONException. parseSyncResponse
        // turns that into a null response.
        return json.isNull(tag) ? 0 : json.getLong(tag);
    }

    /**
     * updateShelfOrder treats a returned -1 as meaning no local shelf has this uuid.
     */
    private Long findShelfId(String uuid) {
        return bookshelfDao.bookshelfDao.findIdByUuid(uuid);
    }

    /**
     * Walks the server's shelf order list and gives each shelf its position as its display order.
     * A shelf missing locally is created; an existing shelf that has an entry in bookshelves is
     * updated; any other shelf is only reordered. Each shelf then gets its books and cover synced.
     * Local shelves absent from the list are deleted at the end. It runs inside
     * mergeDifferenceSet's transaction, so any exception rolls all of this back.
     */
    public void updateShelfOrder(SyncResponse response) throws JSONException {
        // Starts as every local shelf uuid. Each uuid met in the sort list is removed, and the
        // uuids left over are deleted after the loop.
        List<String> unUpdatedShelfIds = bookshelfDao.bookshelfDao.listUuids();

        if(KReaderLog.enabled) {
            KReaderLog.warn("更新前の保有本棚UUIDリスト : " + unUpdatedShelfIds.toString());
        }

        // 本棚並び順変更
        int shelfOrder = 0;
        // The position in the split list becomes the display order. For a list of three ids, the
        // shelves receive 0, 1 and 2.
        for (String shelfIdJson : response.bookshelfSort.split(AppStrings.SEPARATOR)) {
            long shelfId = findShelfId(shelfIdJson);
            boolean isShelfNew = shelfId == -1;

            // サーバーのみに存在して、クライアントにない本棚を追加する
            ShelfEntry responseShelf = response.findShelfById(shelfIdJson);
            List<String> newBookUuidList = new ArrayList<>();
            // The list passed to removeBooksFromShelf starts with ALL_MARKER, followed by the
            // uuids currently on the shelf.
            newBookUuidList.add(AppStrings.ALL_MARKER);
            if(isShelfNew) {
                // ServerBookInfo carries the new shelf's fields. The title holds the name, the
                // version holds the display order, fileName and filePath hold the auto-order
                // values, fileSize holds the style size, lastModified holds skinSettingId, and
                // downloadState holds groupStatus.
                ServerBookInfo updateshelfInfo = new ServerBookInfo();

                updateshelfInfo.setTitle(responseShelf.shelfName);
                updateshelfInfo.setAuthor(AppStrings.NO_VALUE);
                updateshelfInfo.setVersion(shelfOrder);
                updateshelfInfo.setCoverUrl("");
                updateshelfInfo.setFileName(responseShelf.autoOrderFlag);
                updateshelfInfo.setFilePath(responseShelf.autoOrderHistory);
                // A missing styleSize falls back to MEDIUM and a missing groupStatus to UNSETTLED.
                // Present values must be numeric text, or Integer.parseInt throws.
                updateshelfInfo.setFileSize(responseShelf.styleSize == null
                        ? BookshelfDisplaySize.MEDIUM.getValue()
                        : Integer.parseInt(responseShelf.styleSize));
                updateshelfInfo.setLastModified(responseShelf.skinSettingId);
                updateshelfInfo.setDownloadState(responseShelf.groupStatus == null
                        ? BookshelfDao2.GroupKind.UNSETTLED.value
                        : Integer.parseInt(responseShelf.groupStatus));
                // The assignment inside the call also writes the millisecond value back into
                // responseShelf.createDate as text, so later reads of that field see milliseconds
                // rather than the ISO date. manualOrderTimeValue is handled the same way below.
                if (responseShelf.createDate != null) {
                    updateshelfInfo.setCreatedAt(Long.parseLong(responseShelf.createDate = String.valueOf(DatabaseHelper.toMillis(FormatUtils.parseIsoDate(responseShelf.createDate)))));
                }
                if (responseShelf.manualOrderTimeValue != null) {
                    updateshelfInfo.setUpdatedAt(Long.parseLong(responseShelf.manualOrderTimeValue = String.valueOf(DatabaseHelper.toMillis(FormatUtils.parseIsoDate(responseShelf.manualOrderTimeValue)))));
                }

                // The new row id replaces -1 so that the book and cover writes below target the
                // created shelf.
                shelfId = shelfDao.insertShelf(updateshelfInfo, shelfIdJson);
            } else if (responseShelf != null) {
                // For an existing shelf, createDate and manualOrderTimeValue are passed as the
                // server sent them, because the conversion to milliseconds happens only in the
                // new-shelf branch.
                shelfDao.updateShelf(responseShelf.shelfName, responseShelf.autoOrderFlag,
                        responseShelf.autoOrderHistory, String.valueOf(shelfOrder),
                        responseShelf.manualOrderTimeValue, responseShelf.groupStatus,
                        responseShelf.createDate, shelfId, bookDao, responseShelf.skinSettingId);
                // The uuids of the books now on the shelf are appended after ALL_MARKER, and
                // removeBooksFromShelf then receives the full list.
                for(BookshelfDao.BookRecord bookInfo : shelfBookDao.getBooksInBookshelf(shelfId)){
                    newBookUuidList.add(bookInfo.getUuid());
                }
                shelfDao.removeBooksFromShelf(newBookUuidList, shelfId);
            } else {
                // 本棚表示順を変更
                bookshelfDao.bookshelfDao.updateDisplayOrder(shelfId, shelfOrder);
            }
            // The counter advances for every sort entry, including entries without response data,
            // so the display order always equals the position in the list.
            shelfOrder++;

            if (responseShelf != null) {
                if (responseShelf.books != null) {
                    if(responseShelf.books.length() >= 0) {
                        // Stores the shelf's books from the JSON array, then rebuilds the shelf's
                        // bookIds string from its current books using the shelf's own sort
                        // settings.
                        shelfBookDao.syncBooksFromJson(shelfId, responseShelf.books);

                        // 本棚に存在するBookIdsを更新する
                        String bookIdsString = joinBookIds(shelfId, responseShelf.autoOrderFlag, responseShelf.autoOrderHistory, bookDao, shelfDao);
                        shelfDao.updateBookIds(String.valueOf(shelfId), bookIdsString);
                    }
                }

                String coverType = responseShelf.coverType;
                // A missing value and the literal text "null" both mean no cover, and then no
                // cover setting is written at all.
                if ("null".equals(coverType) || EpubTextUtils.isNullOrEmpty(coverType)) {
                    // 表紙の設定なし
                } else if (String.valueOf(CoverDao.CoverType.LOCAL.value).equals(coverType)) {
                    // 表紙がユーザー設定で、かつ端末に保存さていない場合は初期画像に戻す
                    String imagePath = BookshelfSkin.getSmallCoverPath(String.valueOf(shelfId), appContext);
                    boolean existSmallCoverImage = new ReflectFile(imagePath).exists();
                    if (!existSmallCoverImage) {
                        skinSettingDao.resetCoverType(shelfId);
                    }
                } else {
                    if (String.valueOf(CoverDao.CoverType.NOT_SET.value).equals(coverType)) {
                        // NOT_SET clears originalId, so the cover row written below stores an
                        // empty original id.
                        responseShelf.originalId = "";
                    } else if (String.valueOf(CoverDao.CoverType.V1.value).equals(coverType)) {
                        // For a V1 cover, the skin named by originalId is loaded and applied if it
                        // is outdated or unavailable. Its bookshelf image is then saved as the
                        // cover image.
                        SkinDao2.SkinDetail skin = new SkinDao2.SkinDetail();
                        skin.skinId = responseShelf.originalId;
                        try {
                            skinDao.loadDetails(skin);
                            if (skin.needsUpdate(appContext) || !skin.isAvailable(appContext)) {
                                BookshelfSkin.applySkin(skin, skinDao, hostActivity);
                            }

                            String filePath = hostActivity.getFilesDir().getAbsolutePath() + AppStrings.SKIN_DIR_SUFFIX
                                    + BookshelfSkin.getBookshelfImageName(responseShelf.originalId);
                            KReaderLog.warn(filePath + AppStrings.LOG_PATH_PREFIX + new ReflectFile(filePath).exists());
                            // decodeFile returns null when the file is missing or cannot be
                            // decoded. In that case no cover image is saved, but the cover row is
                            // still written.
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            if(bitmap != null) {
                                KReaderLog.warn("bitmap : " + bitmap.getByteCount());
                                CoverImageUtils.saveImage(hostActivity, responseShelf.originalId, bitmap);
                            }

                        } catch (IllegalArgumentException e) {
                            KReaderLog.warn(" V1 skinId is not exist ");
                            responseShelf.originalId = "";
                            coverType = String.valueOf(CoverDao.CoverType.NOT_SET.value);
                        }
                    }

                    // The cover row is updated for an existing shelf and inserted for a shelf
                    // created above. Integer.parseInt throws NumberFormatException on null or
                    // non-numeric coverType or displayFlag, and mergeDifferenceSet catches it and
                    // rolls back.
                    if (!isShelfNew) {
                        skinSettingDao.updateCover(shelfId,
                                Integer.parseInt(coverType), responseShelf.originalId,
                                Integer.parseInt(responseShelf.displayFlag),
                                responseShelf.xPos, responseShelf.yPos,
                                responseShelf.width, responseShelf.height, CoverDao.defaultRatio);
                    } else {
                        skinSettingDao.insertCover(shelfId,
                                Integer.parseInt(coverType), responseShelf.originalId,
                                Integer.parseInt(responseShelf.displayFlag),
                                responseShelf.xPos, responseShelf.yPos,
                                responseShelf.width, responseShelf.height, CoverDao.defaultRatio);
                    }
                }
            }

            // Marks this uuid as present on the server so the shelf survives the deletion step.
            unUpdatedShelfIds.remove(shelfIdJson);
        }

        // 保有本棚から本棚JSONに無い本棚を削除
        if(!unUpdatedShelfIds.isEmpty()){
            if(KReaderLog.enabled) {
                KReaderLog.warn("保有リストに残ったUUID : " + unUpdatedShelfIds.toString());
            }

            // Books are released from the leftover shelves first. The returned id list ends in one
            // separator character, which is cut off before deleteBookshelves. An empty result
            // deletes no shelves.
            String ids = bookshelfDao.bookshelfBookDao.releaseBooksFromShelves(unUpdatedShelfIds,true);
            if(ids.length() > 0) {
                ids = ids.substring(0, ids.length() - 1);
                bookshelfDao.bookshelfDao.deleteBookshelves(ids);
            }
        }
    }

    /**
     * Builds response.updatedShelves from the skins that need downloading. A shelf is skipped when
     * it has no skinId or uses a built-in skin. An unknown skinId is replaced with NO_VALUE. A
     * skin is also skipped when it is cached and its version is current. When no download fails,
     * mergeDifferenceSet runs. When one fails, no transaction is started and UNEXPECTED_ERROR is
     * returned.
     */
    public ApiResultCode collectDownloadTargets(SyncResponse response) {
        response.updatedShelves = new LinkedList<>();
        // Holds the skin ids already queued, so two shelves sharing one skin produce one download.
        List<String> l = new ArrayList<>();

        for (ShelfEntry shelf : response.bookshelves) {

            if(shelf.uuid != null) {
                SkinDao2.SkinRecord sl = skinDao.findById(shelf.uuid);
                if (sl != null) {
                    boolean isBuiltIn = skinDao.isInternal(shelf.uuid);
                    if(isBuiltIn){
                        continue;
                    }
                    Integer latestVersion = null;
                    // Version fields must be numeric text when present, or Integer.valueOf throws,
                    // and that exception is not caught in this method.
                    if (!EpubTextUtils.isNullOrEmpty(sl.fileVersion)) {
                        latestVersion = Integer.valueOf(sl.fileVersion);
                        KReaderLog.warn(sl.name + " latestVersion : " + latestVersion);
                    }

                    Integer downloadedVersion = null;
                    if (!EpubTextUtils.isNullOrEmpty(sl.downloadedVersion)) {
                        downloadedVersion = Integer.valueOf(sl.downloadedVersion);
                        KReaderLog.warn(sl.name + " downloadedVersion : " + downloadedVersion);
                    }

                    //ファイルが存在するか、downloadedVersionはOKか
                    if (BookshelfSkin.isSkinCached(appContext, shelf.uuid, sl.downloadedVersion)
                            && (latestVersion == null || downloadedVersion != null && latestVersion <= downloadedVersion))
                        continue;

                    if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.isUnDownloaded : "
                            + shelf.uuid);

                    ProductInfo shelfInfo = new ProductInfo(sl.skinId, sl.licenseUnitUrl
                            , latestVersion, downloadedVersion, "02");

                    if (l.indexOf(sl.skinId) == -1) {
                        l.add(sl.skinId);
                        response.updatedShelves.add(shelfInfo);
                    }
                }else{
                    // With uuid set to NO_VALUE instead of null, mergeDifferenceSet sends this
                    // shelf through applyShelfSkin rather than the bookIds-only branch.
                    shelf.uuid = AppStrings.NO_VALUE;
                }
            }
        }
        // Nothing needs downloading, so the merge runs at once.
        if (response.updatedShelves.isEmpty()) {
            return mergeDifferenceSet(response);
        }
        downloadSkins(response);
        if (syncSucceeded) {
            return mergeDifferenceSet(response);
        } else {
            return unexpectedError();
        }
    }

    /**
     * Downloads the queued skins one at a time. For each skin it shows the dialog, registers a
     * progress listener keyed by product id, fetches the content and the file, expands the file,
     * and then records the downloaded version. The first failure sets syncSucceeded to false and
     * returns, so later skins are not attempted.
     */
    private void downloadSkins(SyncResponse response) {
        for (ProductInfo shelfInfo : response.updatedShelves) {
            if (shelfInfo == null) continue;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
            BookDownloadManager.addProgressListener(shelfInfo.getProductId(), new BookDownloadManager.ProgressListener() {
                @Override
                public void onProgressChanged(int progress) {
                    if (progressDialog == null)
                        return;
                    progressDialog.setProgress(progress);
                }

                @Override
                public void onMaxChanged(int value) {
                	if (progressDialog == null)
                		return;
                    progressDialog.setMax(value);
                }

                @Override
                public void onReset() {

                }
            });
            ReflectFile skinFile;
            try {
                // An AssetException from either download call ends all downloads. The dialog is
                // dismissed here because this try has no finally.
                DownloadServices.getInstance().getContentDownloader().downloadBookDefault(appContext, shelfInfo.getProductId(), null);
                skinFile = DownloadServices.getInstance().getFileDownloader().downloadFile(appContext, shelfInfo.getProductId(), null);
            } catch (AssetException e) {
                syncSucceeded = false;
                hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        progressDialog.setProgress(0);
                        progressDialog.dismiss();
					}
				});
                return;
            }
            try {
                // The downloaded version is recorded only after expansion succeeds, so a failed
                // expansion leaves the stored version unchanged.
                BookDownloader.download(appContext, skinDao, shelfInfo.getProductId(), skinFile.getName());
                skinDao.updateDownloadedVersion(shelfInfo.getProductId(), shelfInfo.getSeriesId());
            } catch (IOException e) {
                if(KReaderLog.enabled) KReaderLog.error("failed to download and expand skin", e);
                // Files from a failed expansion are deleted before returning.
                BookshelfSkin.deleteSkinFiles(shelfInfo.getProductId(), appContext);
                syncSucceeded = false;
                return;
            } catch (BookDownloader.MissingEntryException e) {
                if(KReaderLog.enabled) KReaderLog.error("failed to download and expand skin", e);
                BookshelfSkin.deleteSkinFiles(shelfInfo.getProductId(), appContext);
                syncSucceeded = false;
                return;
            } finally {
                hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        progressDialog.setProgress(0);
                        progressDialog.dismiss();
					}
				});
            }
        }
    }

    /**
     * Refreshes the owned-book list and the skin list from the server, and requires a stored login
     * token. Without a token it resets the logged-in update count to 0 and returns false. With a
     * null response the book-list sync always runs and the skin sync never does. It returns false
     * if either result is not SUCCESS or an EpubException occurs. Other exceptions propagate to
     * the caller.
     */
    private boolean syncSkinsAndBookshelves(SyncResponse response) {
        // The VersionUp preference flag is read here and passed through to the book-list sync.
        boolean versionUpFlag = hostActivity.getApplicationContext()
                .getSharedPreferences("VersionUp", Context.MODE_PRIVATE)
                .getBoolean("versionUp", false);
        TokenStore tokenStore = new TokenStore(hostActivity);
        boolean isLogined = tokenStore.hasToken();

        if (isLogined) {
        	try {
                ApiResultCode resultBookList = ApiResultCode.SUCCESS;
                ApiResultCode resultShelf = ApiResultCode.SUCCESS;

                if (response == null || response.hasNewBooks || response.hasNewSkins) {
                	// 本棚一覧の同期を行う(BookList相当)
                    resultBookList = new BookListSyncService(hostActivity.getApplicationContext(), bookDao, null).syncBooks(versionUpFlag);
                    if(KReaderLog.enabled) KReaderLog.warn("sync BookList : " + resultBookList);
                    // The static counters are copied and then reset, so each count is reported by
                    // only one sync.
                    if (BookListVersionUpTask.getSuccessCount() > 0) {
                        addedCount = BookListVersionUpTask.getSuccessCount();
                        BookListVersionUpTask.resetCounts();
                    }
                }

                if (response != null && response.hasNewSkins) {
                    resultShelf = DepotSyncTask.fetchNextPage(hostActivity);
                    if (DepotSyncTask.getProcessedCount() > 0) {
                        updatedCount = DepotSyncTask.getProcessedCount();
                        DepotSyncTask.resetProcessedCount();
                    }
                    if(KReaderLog.enabled) KReaderLog.warn("sync Skins : " + resultShelf);
                    // The bookshelf skin sync runs only after the skin page fetch succeeded.
                    if (ApiResultCode.SUCCESS == resultShelf) {
                        BookshelfSyncService.sync(hostActivity, skinDao);
                    }
                }
                if (ApiResultCode.SUCCESS != resultBookList || ApiResultCode.SUCCESS != resultShelf) {
                    return false;
                }
            }catch (EpubException e){
        		if(KReaderLog.enabled) KReaderLog.error("ServiceException:" + e);
                return false;
            }
        } else {
            AppPreferences.setLoginedBookListUpdateCount(hostActivity, 0);
            return false;
        }
        return true;
    }


    private ApiResultCode unexpectedError() {
        return ApiResultCode.UNEXPECTED_ERROR;
    }

    /**
     * Begins the transaction that endSync ends. It applies the set name, then the shelf order
     * (which may create or delete shelves), then the per-shelf books, skin, name, cover flag and
     * style size. Any Exception from these steps leads to endSync(false), which rolls back every
     * step.
     */
    public ApiResultCode mergeDifferenceSet(SyncResponse response) {
        if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.mergeDifferenceSet");

        database.beginTransaction();
        try {
            if (response.setName != null) {
                if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.updateName");
                bookshelfDao.bookshelfSetDao.updateBookshelfSetName(response.setName);
            }

            if (response.bookshelfSort != null) {
                if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.updateBookshelfSort");
                // This must run before the loop below, because shelves it creates are looked up
                // there by findShelfId.
                updateShelfOrder(response);
            }

            for (ShelfEntry shelf : response.bookshelves) {
                if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.updateBookshelves : "
                        + shelf.shelfName);

                // A null uuid means the server sent no skin for this shelf. Only its book list is
                // rebuilt and then trimmed to the skin's capacity, with the null uuid passed as
                // the skin id.
                if (shelf.uuid == null) {
                    if (shelf.bookIds != null) {
                        updateBookIds(shelf.shelfId, shelf.bookIds);
                        String uuid = shelf.uuid;
                        Long id = findShelfId(shelf.shelfId);
                        boolean isDelete = skinDao.isWithinBookLimit(appContext, uuid,
                                bookshelfDao.bookshelfBookDao.countVisibleBooks(id));
                        // The extra books are removed from the end. For example, with 12 visible
                        // books and a skin state holding 10, displayCount is 2 and the last 2
                        // books are removed.
                        if (!isDelete) {
                            int displayCount = bookshelfDao.bookshelfBookDao.countVisibleBooks(id)
                                    - skinDao.newShelfState(appContext, uuid).getBookCount();
                            bookshelfDao.bookshelfBookDao.removeLastBooks(id, displayCount);
                        }
                    }
                } else {
                    if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.updateBookshelfSkin : "
                            + shelf.shelfName);

                    // A non-null uuid, including NO_VALUE, goes to applyShelfSkin, which also
                    // rebuilds and trims the book list.
                    applyShelfSkin(shelf);
                }
                if (shelf.shelfName != null) {
                    if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.updateBookshelfName : "
                            + shelf.shelfName);

                    // findShelfId must find the shelf here. A shelf that appears in bookshelves
                    // but was never created locally is not handled by this path.
                    bookshelfDao.bookshelfDao.updateName(shelf.shelfName, findShelfId( shelf.shelfId).toString());
                }
                if (shelf.displayFlag != null) {
                    if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.updateBookshelfCoverDisplay : "
                            + shelf.displayFlag);

                    bookshelfDao.bookshelfDao.updateCoverDisplayFlag(shelf.displayFlag, findShelfId( shelf.shelfId).toString());
                }
                if (shelf.styleSize != null) {
                    if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.updateStyleSize : "
                            + shelf.styleSize);

                    bookshelfDao.bookshelfDao.updateStyleSize(shelf.styleSize, findShelfId( shelf.shelfId).toString());
                }
            }

            return endSync(response, true);
        } catch (Exception e) {
        	if(KReaderLog.enabled) KReaderLog.error("mergeDifferenceSet : " + e.toString());
            return endSync(response, false);
        }
    }

    /**
     * Rebuilds one shelf's book rows and their order from the server's product-id list. If the
     * mapped uuids, joined, equal the stored bookIds string, it returns without changes. Otherwise
     * it deletes the shelf's book rows and assigns orders in this sequence: new server books, then
     * local sample books, then books already on the shelf, then owned books. It finally stores the
     * joined order list as the shelf's bookIds.
     */
    public void updateBookIds(String shelfId, String bookIds) {
        if (!EpubTextUtils.isNullOrEmpty(bookIds)) {
            // An empty bookIds skips this unchanged check and always rebuilds.
            String downBookIds = bookshelfDao.bookshelfBookDao.getBookIds(findShelfId(shelfId));

            String[] bookIdsSplit = bookIds.split(AppStrings.SEPARATOR);
            List<String> uuids = new ArrayList<>();
            for (String bookId : bookIdsSplit) {

                uuids.add(bookshelfDao.bookshelfBookDao.findUuidByProductId(bookId));
            }

            //bookIds更新チェック
            if(EpubTextUtils.joinStrings(uuids.toArray(new String[]{}),
                    AppStrings.SEPARATOR).equals(downBookIds)){
                KReaderLog.info("★★★受信したbookIds内容が変われないため、処理をスキップする。");
                return;
            }
        }

        shelfBookDao.deleteBooksById(shelfId);
        List<String> allOrderBookIds = new ArrayList<>();

        // One counter runs through all four groups, so positions continue between them. For
        // example, two new server books get 1 and 2, one sample book gets 3, and two existing
        // shelf books get 4 and 5.
        int order = 0;
        if (!EpubTextUtils.isNullOrEmpty(bookIds)) {
            String[] bookIdsSplit = bookIds.split(AppStrings.SEPARATOR);

            List<String> bookList = bookshelfDao.bookshelfBookDao.getShelfBooks().get(shelfId);

            String uuids = "";
            String orderBy = "";
            for (String bookId : bookIdsSplit) {
                String uuid = bookshelfDao.bookshelfBookDao.findUuidByProductId(bookId);
                if (!EpubTextUtils.isNullOrEmpty(uuid)) {
                    // 本棚にまだ存在しない本のみ追加
                    if (bookList == null || -1 == bookList.indexOf(uuid)) {
                        order++;
                        // Each id adds one fragment to the order clause and one quoted entry
                        // ending in a comma to the id list. The final comma is removed before the
                        // update.
                        orderBy = orderBy + AppStrings.ORDER_CLAUSE_HEAD + uuid
                                + AppStrings.ORDER_PREFIX + order + AppStrings.ORDER_CLAUSE_SUFFIX;
                        uuids = uuids + AppStrings.ID_CLAUSE_PREFIX + uuid + "',";

                        allOrderBookIds.add(uuid);
                    }
                }
            }

            // With no new ids, no order update is issued.
            if(uuids.length() > 0) {
                uuids = uuids.substring(0, uuids.length() - 1);
                bookshelfDao.bookshelfBookDao.updateBooksOrder(findShelfId( shelfId), orderBy, uuids);
            }
            if(!bookshelfDao.bookshelfBookDao.getLocalBooks().isEmpty()) {
                List<String> localBookIds = bookshelfDao.bookshelfBookDao.getLocalBooks().get(shelfId);
                if(localBookIds != null && !localBookIds.isEmpty()) {
                    String localUuids = "";
                    String localOrderBy = "";
                    for (String localBookId : localBookIds) {
                        if (!EpubTextUtils.isNullOrEmpty(localBookId)) {
                            order++;
                            localOrderBy = localOrderBy + AppStrings.ORDER_CLAUSE_HEAD + localBookId
                                    + AppStrings.ORDER_PREFIX + order + AppStrings.ORDER_CLAUSE_SUFFIX;
                            localUuids = localUuids + AppStrings.ID_CLAUSE_PREFIX + localBookId + "',";

                            allOrderBookIds.add(localBookId);
                        }
                    }
                    if (localUuids.length() > 0) {
                        localUuids = localUuids.substring(0, localUuids.length() - 1);
                        bookshelfDao.bookshelfBookDao.updateSampleBooksOrder(findShelfId(shelfId), localOrderBy, localUuids);
                    }
                }
            }
            //本棚に存在する本
            if (bookList != null) {
                String shelfUuids = "";
                String shelfOrderBy = "";
                for (String shelfBookId : bookList) {
                    if (!EpubTextUtils.isNullOrEmpty(shelfBookId)) {
                        order++;
                        shelfOrderBy = shelfOrderBy + AppStrings.ORDER_CLAUSE_HEAD + shelfBookId
                                + AppStrings.ORDER_PREFIX + order + AppStrings.ORDER_CLAUSE_SUFFIX;
                        shelfUuids = shelfUuids + AppStrings.ID_CLAUSE_PREFIX + shelfBookId + "',";

                        allOrderBookIds.add(shelfBookId);
                    }
                }
                if (shelfUuids.length() > 0) {
                    shelfUuids = shelfUuids.substring(0, shelfUuids.length() - 1);
                    bookshelfDao.bookshelfBookDao.updateBooksOrder(findShelfId(shelfId), shelfOrderBy, shelfUuids);
                }
            }
        }

        // This owned-books step also runs when bookIds is empty. In that case the counter starts
        // at 0 and the first owned book gets order 1.
        if(!bookshelfDao.bookshelfBookDao.getOwnedBooks().isEmpty()){
            List<String> ownedBookIds = bookshelfDao.bookshelfBookDao.getOwnedBooks().get(shelfId);
            if (ownedBookIds != null && !ownedBookIds.isEmpty()) {
                String ownedUuids = "";
                String ownedOrderBy = "";
                for (String localBookId : ownedBookIds) {
                    if (!EpubTextUtils.isNullOrEmpty(localBookId)) {
                        order++;
                        ownedOrderBy = ownedOrderBy + AppStrings.ORDER_CLAUSE_HEAD + localBookId
                                + AppStrings.ORDER_PREFIX + order + AppStrings.ORDER_CLAUSE_SUFFIX;
                        ownedUuids = ownedUuids + AppStrings.ID_CLAUSE_PREFIX + localBookId + "',";

                        allOrderBookIds.add(localBookId);
                    }
                }
                if (ownedUuids.length() > 0) {
                    ownedUuids = ownedUuids.substring(0, ownedUuids.length() - 1);
                    bookshelfDao.bookshelfBookDao.updateBooksOrder(findShelfId( shelfId), ownedOrderBy, ownedUuids);
                }
            }
        }

        // The parameter is reused to hold the final order list, which is joined in the same
        // sequence the orders were assigned.
        bookIds = EpubTextUtils.joinStrings(allOrderBookIds.toArray(new String[]{}), AppStrings.SEPARATOR);
        bookshelfDao.bookshelfBookDao.updateBookIds(findShelfId( shelfId), bookIds);
    }

    /**
     * A skin id that is unknown in the skin table is replaced by NO_VALUE through
     * setDefaultSkinById. The shelf's books are rebuilt in either case.
     */
    public void applyShelfSkin(ShelfEntry shelf) {
        if (skinDao.findById(shelf.uuid) != null) {
            applySkin(findShelfId( shelf.shelfId), shelf.uuid, shelf.bookIds);
        } else {
            if(KReaderLog.enabled) KReaderLog.warn("AutoSyncBookshelfReceiverUtil.setDefaultSkin : " + shelf.uuid);
            setDefaultSkinById(findShelfId( shelf.shelfId), shelf.bookIds);
        }
    }

    /**
     * Stores the skin id, rebuilds the book list, and trims books beyond the skin's capacity. A
     * null bookIds becomes empty, which skips the unchanged check and rebuilds the shelf from
     * owned books only.
     */
    private void applySkin(long shelfId, String uuid, String bookIds) {
        bookshelfDao.bookshelfDao.updateSkinId(shelfId, uuid);

        if(bookIds == null){
            bookIds = "";
        }
        // updateBookIds takes the shelf's uuid rather than its row id, so the row id is mapped
        // back to a uuid first.
        updateBookIds(bookshelfDao.bookshelfDao.findUuidById(shelfId), bookIds);

        boolean isDelete = skinDao.isWithinBookLimit(appContext, uuid
                , bookshelfDao.bookshelfBookDao.countVisibleBooks(shelfId));

        // Nothing is removed when the visible count is within the skin's limit.
        if (isDelete) {
            return;
        }
        int displayCount = bookshelfDao.bookshelfBookDao.countVisibleBooks(shelfId)
                - skinDao.newShelfState(appContext, uuid).getBookCount();

        bookshelfDao.bookshelfBookDao.removeLastBooks(shelfId, displayCount);
    }

    private void setDefaultSkinById(long shelfId, String bookIds) {
        applySkin(shelfId, AppStrings.NO_VALUE, bookIds);
    }

    /**
     * Lists the shelf's books in the order given by the two parsed sort settings and joins each
     * book's getExtension value with SEPARATOR. An empty shelf yields an empty string, and the
     * trailing separator is removed, so two books x and y give x, SEPARATOR, y.
     */
    public static String joinBookIds(long shelfId, String sort, String sortOrder, BookDatabase bookDao, BookshelfDao2 shelfDao2) {
        List<BookInfoSource> list = bookDao.listBooksOnShelf(shelfId, shelfDao2.parseOrder(sort),
                shelfDao2.parseOrder(sortOrder), false);

        StringBuilder bookIdString = new StringBuilder();
        for (BookInfoSource info : list) {
            bookIdString.append(info.getExtension());
            bookIdString.append(AppStrings.SEPARATOR);
        }
        if (list.size() <= 0) {
            return "";
        }
        if(bookIdString.toString().endsWith(AppStrings.SEPARATOR)){
            return bookIdString.substring(0,bookIdString.length()-1);
        }
        return bookIdString.substring(0,bookIdString.length());
    }

    /**
     * endSync stores the same updateVersion through both this method and saveLatestVersion.
     */
    public void saveUpdateVersion(long updateVersion) {
        bookshelfDao.bookshelfSetDao.updateSendVersion(updateVersion);
    }

    public void saveLatestVersion(long latestVersion) {
        bookshelfDao.bookshelfSetDao.updateReceiveVersion(latestVersion);
    }

    /**
     * Returns null on any JSONException, whether from malformed text or a value of the wrong type.
     * Without a bookshelfSet, setId and bookshelves stay null, which execSync treats as no update.
     * When bookshelfSet is present, bookshelves is never null. A shelf carrying bookIds marks the
     * app dirty and sets hasNewBooks. A shelf with a non-built-in skinId sets hasNewSkins.
     */
    public SyncResponse parseSyncResponse(String json) {
        try {
            JSONObject root = new JSONObject(json);

            if (KReaderLog.enabled) {
                KReaderLog.warn(root.toString());
            }

            SyncResponse response = new SyncResponse();
            // Defaults to 0 when the field is absent.
            response.updateVersion = getLongOrZero(root, "updateVersion");

            if (!root.isNull("bookshelfSet")) {
                final JSONObject bookshelfSet = root.getJSONObject("bookshelfSet");

                if (KReaderLog.enabled) {
                    KReaderLog.warn(bookshelfSet.toString());
                }

                response.setId = getStringOrNull(bookshelfSet, "setId");
                response.setName = getStringOrNull(bookshelfSet, "setName");
                response.bookshelfSort = getStringOrNull(bookshelfSet, "bookshelfsort");
                // Any shelf sort order in the payload also flags the application to restart.
                if(!bookshelfSet.isNull("bookshelfsort")){
                    appStatus.markRestartRequested();
                }

                if(!bookshelfSet.isNull("autoOrder")) {
                    response.autoOrder = getStringOrNull(bookshelfSet, "autoOrder");
                }
                if(!bookshelfSet.isNull("manualOrderTime")) {
                    response.manualOrderTime = getStringOrNull(bookshelfSet, "manualOrderTime");
                }

                if (!bookshelfSet.isNull("bookshelves")) {
                    response.bookshelves = new LinkedList<>();
                    response.shelfIds = new LinkedList<>();

                    final JSONArray listing = bookshelfSet.getJSONArray("bookshelves");

                    if (KReaderLog.enabled) {
                        KReaderLog.warn(listing.toString());
                    }
                    for (int i = 0; i < listing.length(); ++i) {
                        final JSONObject shelf = listing.getJSONObject(i);
                        ShelfEntry entry = new ShelfEntry();

                        if (KReaderLog.enabled) {
                            KReaderLog.warn(shelf.toString());
                        }
                        entry.shelfId = getStringOrNull(shelf, "shelfId");
                        // The server's skinId is stored in the field named uuid.
                        entry.uuid = getStringOrNull(shelf, "skinId");
                        entry.bookIds = getStringOrNull(shelf, "bookIds");
                        entry.shelfName = getStringOrNull(shelf, "shelfName");
                        entry.autoOrderFlag = getStringOrNull(shelf, "autoOrder");
                        entry.autoOrderHistory = getStringOrNull(shelf, "autoOrderHistory");
                        entry.manualOrderTimeValue = getStringOrNull(shelf, "manualOrderTime");
                        entry.createDate = getStringOrNull(shelf, "createDate");
                        entry.skinSettingId = getStringOrNull(shelf, "skinSettingId");
                        entry.coverType = getStringOrNull(shelf, "coverType");
                        entry.originalId = getStringOrNull(shelf, "originalId");
                        entry.displayFlag = getStringOrNull(shelf, "displayFlag");
                        entry.xPos = getStringOrNull(shelf, "xPos");
                        entry.yPos = getStringOrNull(shelf, "yPos");
                        entry.width = getStringOrNull(shelf, "width");
                        entry.height = getStringOrNull(shelf, "height");
                        entry.groupStatus = getStringOrNull(shelf, "groupStatus");
                        // styleSize comes from the nested additionalInfo object and is null when
                        // that object is absent.
                        entry.styleSize = shelf.isNull("additionalInfo")
                                ? null : getStringOrNull(shelf.getJSONObject("additionalInfo"), "styleSize");

                        response.bookshelves.add(entry);

                        if (!shelf.isNull("books")) {
                            entry.books = (shelf.getJSONArray("books"));
                        }

                        if(!shelf.isNull("skinId") || !shelf.isNull("bookIds")){
                            // The shelf is looked up before updateShelfOrder runs, so a shelf that
                            // does not yet exist locally is looked up before it is created.
                            response.shelfIds.add(findShelfId(entry.shelfId));

                            if (!shelf.isNull("bookIds")) {
                                appStatus.markDirty();
                                response.hasNewBooks = true;
                            }

                            if (!shelf.isNull("skinId")) {
                                // Built-in skins do not set hasNewSkins, so on their own they
                                // never trigger the skin sync.
                                boolean isBuiltIn = skinDao.isInternal(entry.uuid);
                                if (!isBuiltIn) {
                                    response.hasNewSkins = true;
                                }
                            }
                        }

                    }
                } else {
                    // An empty list lets the later loops run without a null check.
                    response.bookshelves = new LinkedList<>();
                }
            }

            if (!root.isNull("unobtainedShelfIds")) {
                response.unobtainedShelfIds = root.getString("unobtainedShelfIds");
            }

            // With no limit in the payload, maxBookshelfRequestSize stays 0. unobtainedShelfIds
            // stays null when it is absent.
            if (root.isNull("maxBookshelfRequestSize")) {
                return response;
            }
            response.maxBookshelfRequestSize = root.getLong("maxBookshelfRequestSize");
            response.maxBookshelfRequestSize = getLongOrZero(root, "maxBookshelfRequestSize");

            return response;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setTestMode(boolean flag) {
        testMode = flag;
    }

    /**
     * Holds one element of the bookshelves array, with its values kept as the JSON text and null
     * when absent. The sync rewrites createDate, manualOrderTimeValue, originalId and uuid in
     * place during processing.
     */
    public static class ShelfEntry {
        String shelfId;
        String shelfName;
        String autoOrderFlag;
        String autoOrderHistory;
        String manualOrderTimeValue;
        String createDate;
        String skinSettingId;
        String coverType;
        String originalId;
        String displayFlag;
        String xPos;
        String yPos;
        String width;
        String height;
        String groupStatus;
        String uuid;
        String bookIds;
        String styleSize;
        JSONArray books;
    }

    /**
     * Holds the parsed payload. updatedShelves is filled later by collectDownloadTargets, and the
     * two flags decide whether execSync runs the list sync.
     */
    public static class SyncResponse {
        String setId;
        String setName;
        String bookshelfSort;
        String autoOrder;
        String manualOrderTime;
        long updateVersion;
        LinkedList<ShelfEntry> bookshelves;
        String unobtainedShelfIds;
        long maxBookshelfRequestSize;
        LinkedList<Long> shelfIds;
        LinkedList<ProductInfo> updatedShelves;
        boolean hasNewBooks = false;
        boolean hasNewSkins = false;

        /**
         * Returns the first entry whose shelfId matches, or null when none does.
         */
        ShelfEntry findShelfById(String id) {
            for (ShelfEntry s : bookshelves) {
                if (s.shelfId.equals(id))
                    return s;
            }

            return null;
        }
    }

}
