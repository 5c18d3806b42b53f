/*
 * Downloads one book in the background and reports the result to a listener. onPreExecute shows a
 * shared wait dialog, opens the database stores on one writable connection and loads per-book
 * lookup maps from the book rows. The background step then runs these steps in order, if a token
 * exists: server sync, a page-fit check, book file download, opening the DRM unit, fetching the
 * config, removing the old epub from every storage type, downloading the pack and handing
 * everything to the book record. onPostExecute tells whichever listener was supplied and closes
 * the dialog unless the result is SUCCESS. download reads fields that only onPreExecute sets.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.books.api.BookConfig;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.StickyPageStore;
import app.db.ShelfDataStore;
import app.db.MarkDao;
import app.db.SkinRepository;
import app.dialog.WaitDialog;
import app.download.DownloadServices;
import app.valvizo.ReflectFile;
import app.license.DrmUnitUtils;
import app.license.EpubContent;
import app.net.EpubBookException;
import app.net.EpubException;
import app.net.EpubResourceException;
import app.exceptions.AssetException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.ErrorCode;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class BookDownloadTask extends AsyncTaskWrapper<Void, Void, ApiResultCode> {
    /**
     * Static, so all instances share one dialog; dismissProgress closes it and clears this field
     * so a later task creates a fresh dialog.
     */
    private static WaitDialog progressDialog = null;
    private ShelfDataStore bookmarkStore;
    private SkinRepository markingStore;
    private BookshelfStore2 bookQuery;
    private BookInfoSource bookSource;
    /**
     * Keyed by book uuid and filled by loadBookRows; both maps are passed unchanged to the server
     * sync.
     */
    private Map comicByUuid;
    private Map thumbnailUrlByUuid;
    private ResultListener resultListener;
    private CompletionListener completeListener;
    private Context context;
    private String bookId;
    private FontStorageType storageType;

    public interface CompletionListener {
        void onComplete();
    }

    public interface ReloadCallback {
        void reload();
    }

    public interface ResultListener {
        void onComplete();
        void onResult(ApiResultCode rc);
    }

    /**
     * Only one of the two listeners is ever non-null, and notifyResult checks completeListener
     * first.
     */
    public BookDownloadTask(Context context, String bookId, FontStorageType storageType, CompletionListener completeListener) {
        this.bookId = bookId;
        this.context = context;
        this.completeListener = completeListener;
        this.resultListener = null;
        this.storageType = storageType;
    }

    public BookDownloadTask(Context context, String bookId, FontStorageType storageType, ResultListener resultListener) {
        this.bookId = bookId;
        this.context = context;
        this.resultListener = resultListener;
        this.completeListener = null;
        this.storageType = storageType;
    }

    /**
     * Deleting under each storage type's directory removes a copy wherever it was stored. Failures
     * are ignored per type, so one missing or unreadable storage does not stop the others.
     */
    private void deleteFromAllStorages(Context context, String relativePath) {
        for (FontStorageType type : FontStorageType.values()) {
            try {
                ReflectFile reflectFile = new ReflectFile(FileUtil.getStorageDir(context, type), relativePath);
                FileUtil.deleteRecursively(reflectFile);
            } catch (Exception ex) {
            }
        }
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Each cursor row adds its uuid to a map only when that map's value is non-null. A later row
     * with the same uuid overwrites the earlier one. For _comic, 2 becomes true and 0 becomes
     * false. versionsByBook is used only for the verbose log below.
     */
    private void loadBookRows() {
        try (Cursor cursor = this.bookQuery.queryCursor()) {
            HashMap versionsByBook = new HashMap();
            this.comicByUuid = new HashMap();
            this.thumbnailUrlByUuid = new HashMap();
            while (cursor.moveToNext()) {
                String uuid = DatabaseHelper.getString(cursor, "_uuid");
                Integer version = DatabaseHelper.getInteger(cursor, "_versin_sys");
                Integer comic = DatabaseHelper.getInteger(cursor, "_comic");
                String thumbnailUrl = DatabaseHelper.getString(cursor, "_thumbnail_image_url");
                if (uuid != null && version != null) {
                    versionsByBook.put(uuid, String.valueOf(version));
                }
                if (uuid != null && comic != null) {
                    this.comicByUuid.put(uuid, Boolean.valueOf(comic.intValue() != 0));
                }
                if (uuid != null && thumbnailUrl != null) {
                    this.thumbnailUrlByUuid.put(uuid, thumbnailUrl);
                }
            }
            if (KReaderLog.enabled) {
                Iterator it = versionsByBook.keySet().iterator();
                while (it.hasNext()) {
                    String uuid = (String) it.next();
                    KReaderLog.verbose("UUID=VERSION : [" + uuid + "=" + ((String) versionsByBook.get(uuid)) + "]");
                }
            }
        }
    }

    /**
     * Without a stored token nothing is synced or downloaded, and the result is UNEXPECTED_ERROR.
     */
    protected ApiResultCode download(Void... params) {
        if (new TokenStore(this.context).hasToken()) {
            // A sync failure is ignored and the download still goes ahead.
            try {
                BookSyncRequest.sync(this.context, this.bookQuery, this.bookmarkStore, this.markingStore, this.comicByUuid, this.thumbnailUrlByUuid);
            } catch (EpubException e) {
            }
            // A true result from the page-fit check ends the task before any download.
            if (PageFitMode.checkPageFit(this.context, this.bookSource, this.bookQuery)) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            try {
                try {
                    ReflectFile bookFile = DownloadServices.getInstance().getContentDownloader().downloadBook(this.context, this.bookId, true, this.bookSource.isCompleted(), null);
                    EpubContent epubContent = DrmUnitUtils.openDrmUnit(this.context, bookFile.getPath(), this.bookId);
                    BookConfig bookConfig = DownloadServices.getInstance().getMetadataFetcher().fetch(this.context, this.bookId, this.bookSource.isCompleted());
                    // For bookId "42" this gives "book_42", the separator, then "book_42.epub".
                    String relativePath = ("book_" + this.bookId) + AppStrings.pathSeparator + ("book_" + this.bookId) + ".epub";
                    // Old copies are removed before the pack download writes the new one.
                    deleteFromAllStorages(this.context, relativePath);
                    // The book directory is the parent of the file the pack downloader returns.
                    ReflectFile bookDir = DownloadServices.getInstance().getPackDownloader().download(this.context, this.bookId, bookConfig).getParentFile();
                    ((BookRecord) this.bookSource).openPreviousBook(this.context, this.bookQuery, bookDir, this.storageType, epubContent, bookConfig);
                    return ApiResultCode.SUCCESS;
                } catch (StorageException e2) {
                    String message = e2.getMessage();
                    if (message == null) {
                        throw new EpubException(e2);
                    }
                    throw new EpubBookException(this.context, this.bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, FontStorageType.SYSTEM_STORAGE, ErrorCode.E01306, e2, e2.getMessage());
                } catch (StorageAccessException e3) {
                    throw new EpubResourceException(this.context, this.bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, FontStorageType.SYSTEM_STORAGE, new Throwable());
                } catch (AssetException e4) {
                    throw new EpubException(e4);
                }
            } catch (EpubException e5) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }
        return ApiResultCode.UNEXPECTED_ERROR;
    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        return download(params);
    }

    /**
     * With completeListener set, onComplete is called for every result, success or failure.
     * resultListener instead gets onComplete on SUCCESS and onResult with the code otherwise.
     */
    protected void notifyResult(ApiResultCode rc) {
        super.onPostExecute(rc);
        if (this.completeListener != null) {
            this.completeListener.onComplete();
        } else if (this.resultListener != null) {
            if (ApiResultCode.SUCCESS == rc) {
                this.resultListener.onComplete();
            } else {
                this.resultListener.onResult(rc);
            }
        }
        // The wait dialog is left open after a successful download.
        if (ApiResultCode.SUCCESS != rc) {
            dismissProgress();
        }
    }

    @Override
    protected void onPostExecute(ApiResultCode rc) {
        notifyResult(rc);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A dialog left open by an earlier successful task is reused and shown again rather than
        // stacked.
        if (progressDialog == null) {
            progressDialog = new WaitDialog(this.context);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // All stores wrap the same writable database; bookSource is looked up by bookId here,
        // before the background step runs.
        SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getWritableDatabase();
        this.bookQuery = new BookDatabase(db);
        this.bookSource = this.bookQuery.findBook(this.bookId);
        this.bookmarkStore = new StickyPageStore(db);
        this.markingStore = new MarkDao(db);
        KReaderLog.debug("######## setUncaughtExceptionStorage : " + this.storageType.toString());
        // The storage type is saved to preferences before any download starts.
        AppPreferences.setUncaughtExceptionStorage(this.context, this.storageType);
        // Must follow the creation of bookQuery, which supplies the cursor.
        loadBookRows();
        // A context that implements ReloadCallback is asked to reload once setup is done.
        if (this.context instanceof ReloadCallback) {
            ((ReloadCallback) this.context).reload();
        }
    }
}
