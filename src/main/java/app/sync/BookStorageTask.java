/*
 * Re-downloads one book as a background task and reports the result to an ExportCallback.
 * runExport reads the book's record from the writable database and fetches its metadata through
 * DownloadServices. It then deletes any existing epub copy from every storage type and starts the
 * pack download. Storage, access and asset failures are turned into EpubException types, and the
 * outer catch maps any EpubException to UNEXPECTED_ERROR. onPostExecute then calls either
 * onComplete or onFailure.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.bookshelf.ui.BookRecord;
import app.books.api.BookConfig;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.download.DownloadServices;
import app.valvizo.ReflectFile;
import app.net.EpubBookException;
import app.net.EpubException;
import app.net.EpubResourceException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.ErrorCode;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import app.exceptions.AssetException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import util001.framework.init.AppStrings;

public class BookStorageTask extends AsyncTaskWrapper<Void, Void, ApiResultCode> {

    private String bookId;
    private ExportCallback callback;
    private Context context;

    public BookStorageTask(Context context, String productId, FontStorageType storageType, ExportCallback callback) {
        this.bookId = productId;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Deletes the file from each storage type. Errors are swallowed per
     * storage, so one missing or unreadable directory does not stop the rest.
     */
    private void deleteFromAllStorages(Context context, String fileName) {
        for (FontStorageType type : FontStorageType.values()) {
            try {
                ReflectFile base = FileUtil.getStorageDir(context, type);
                ReflectFile target = new ReflectFile(base, fileName);
                FileUtil.deleteRecursively(target);
            } catch (Exception exception) {}
        }
    }

    protected ApiResultCode runExport(Void... params) {
        try {
            SQLiteDatabase handle = DatabaseHelper.getInstance(context).getWritableDatabase();
            BookDatabase dao = new BookDatabase(handle);
            // The record's completed flag decides which metadata the fetcher is asked for.
            BookRecord record = (BookRecord) dao.getBook(bookId);

            try {
                BookConfig config = DownloadServices.getInstance().getMetadataFetcher().fetch(
                    context, bookId, record.isCompleted()
                );
                // For book id 42 the name is book_42, then AppStrings.pathSeparator, then
                // book_42.epub: the epub inside a folder named after the book.
                String baseName = "book_" + bookId;
                String fullFileName = baseName + AppStrings.pathSeparator + baseName + ".epub";

                // Metadata is fetched first, so if that fetch throws, no existing copy has been
                // deleted yet.
                deleteFromAllStorages(context, fullFileName);
                DownloadServices.getInstance().getPackDownloader().download(context, bookId, config);
                return ApiResultCode.SUCCESS;
            } catch (StorageException exception) {
                // A StorageException with a message becomes EpubBookException, carrying code
                // E01306 and that message; one without a message is wrapped as a plain
                // EpubException.
                if (exception.getMessage() != null) {
                    throw new EpubBookException(
                        context, bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK,
                        FontStorageType.SYSTEM_STORAGE, ErrorCode.E01306,
                        exception, exception.getMessage()
                    );
                }
                throw new EpubException(exception);
            } catch (StorageAccessException exception) {
                // Maps to EpubResourceException with the same fixed product type and system
                // storage as the branch above.
                throw new EpubResourceException(
                    context, bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK,
                    FontStorageType.SYSTEM_STORAGE, new Throwable()
                );
            } catch (AssetException exception) {
                throw new EpubException(exception);
            }
        } catch (EpubException exception) {
            // Only the result code leaves this method; the exception is not rethrown.
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        return runExport(params);
    }

    @Override
    protected void onPostExecute(ApiResultCode result) {
        super.onPostExecute(result);
        ApiResultCode success = ApiResultCode.SUCCESS;
        // Any result other than SUCCESS, null included, goes to onFailure.
        if (success == result) {
            callback.onComplete();
        } else {
            callback.onFailure();
        }
    }

    /**
     * onPostExecute calls exactly one of these two methods for each finished run.
     */
    public interface ExportCallback {
        void onFailure();

        void onComplete();
    }
}
