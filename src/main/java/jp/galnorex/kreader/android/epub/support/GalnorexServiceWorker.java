/*
 * Runs one queued download as a WorkManager job. doWork reads a "uuid" from the input data, looks
 * up the active download registered under it, and dispatches on its type to a book, skin,
 * plain-file or license-and-OPF download. For a book, prepareDownload loads the record and calls
 * showNotification, which puts the worker in the foreground and then calls handleResult.
 * handleResult fetches and opens the DRM license unit and OPF files in determineResult, fetches
 * the content file in downloadContent, and reports the outcome to BookDownloadManager. Failures
 * are translated in two stages: the fetch helpers turn library exceptions into Epub* or Auth
 * exceptions, and the two result methods map those to a DownloadError. The book, repository,
 * license and errorCode fields are filled along that path and read by later steps, so the call
 * order matters.
 */
package jp.galnorex.kreader.android.epub.support;

import static java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import app.books.api.StringIntItem;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.download.BookCancelChecker;
import app.download.BookContentSource;
import app.download.DownloadServices;
import app.download.PackFetcher;
import app.exceptions.AssetException;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.ContentException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.ParseException2;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import app.valvizo.ReflectFile;
import app.license.DrmUnitUtils;
import app.license.EpubContent;
import app.net.EpubBookException;
import app.net.EpubContentException;
import app.net.EpubContextException;
import app.net.EpubDownloadException;
import app.net.EpubException;
import app.net.EpubMessageException;
import app.net.EpubResourceException;
import app.net.EpubStorageException;
import app.net.EpubSystemStorageException;
import app.sync.ApiEndpoint;
import app.sync.BookDownloader;
import app.sync.BookEntry;
import app.sync.BookEntry2;
import app.sync.CheckExpiryTask;
import app.sync.LogUploadTask;
import app.sync.ProductInfo;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;

/**
* 書籍データダウンロード用のWorker
*/
public class GalnorexServiceWorker extends Worker {
    /**
     * コンテキスト
     */
    private final Context context = this.getApplicationContext();
    /**
     * 書籍リポジトリ
     */
    private BookshelfStore2 bookRepository;
    /**
     * 書籍データ
     */
    private BookInfoSource book;
    /**
     * 暗号化ユニット
     */
    private EpubContent license = null;

    /**
     * trueの場合、書籍データへの情報設定を行わない.
     */
    private boolean traceSuppressed = false;
    /**
     * エラーコード
     */
    private ErrorCode errorCode;
    /**
     * ダウンロード終了リスナー.
     */
    private final BookDownloadManager.FinishListener progressListener;
    /**
     * キャンセルフラグ
     **/
    private boolean cancelled = false;

    //コンストラクタ
    public GalnorexServiceWorker(Context context, WorkerParameters workerParams) {
        // The context field's initializer calls getApplicationContext; Java runs field
        // initializers after this super call returns, so the field is already set when the
        // constructor body runs.
        super(context, workerParams);
        // There is one listener per worker, bound to this instance. prepareDownload registers it
        // under the book version only for selected entries, and waitAndRetry takes it back under
        // the same version, gated on the same isSelected check.
        progressListener = new ServiceFinishListener(this);
    }

    /**
     * ダウンロード結果ハンドルを行う.
     *
     * @param result ダウンロード結果
     */
    private void handleResult(final BookEntry result) {
        // The job starts with no DRM unit. determineResult assigns it, and downloadContent passes
        // it to the content fetch, so determineResult must run first.
        license = null;

        // The stored book record is synced before any fetch, and only when a book was found and
        // reports itself available for this context.
        if (this.book != null && this.book.isAvailable(this.context)) {
            this.book.runSync(this.context, this.bookRepository);
        }

        // DRM_COMPLETED means the license and OPF stage passed, or had nothing more to do, and the
        // content file should be fetched next. Any other value ends the job without touching the
        // content.
        final DownloadError errorCode = this.determineResult(result);

        // A cancel in the license stage is reported with the whole entry through
        // handleDownloadCancelled. Other errors also carry the errorCode field, which
        // determineResult may have filled from the exception message.
        if (DownloadError.DRM_COMPLETED != errorCode) {
            if (DownloadError.DOWNLOAD_CANCEL != errorCode) {
                BookDownloadManager.handleDownloadError(this.context, result, errorCode, this.errorCode);
            } else {
                BookDownloadManager.handleDownloadCancelled(this.getApplicationContext(), result);
            }
        } else {
            // This is reached only after a DRM_COMPLETED result, so the license field holds the
            // unit opened in determineResult.
            final DownloadError downloadError = this.downloadContent(result);
            if (DownloadError.COMPLETED != downloadError) {
                if (DownloadError.DOWNLOAD_CANCEL != downloadError) {
                    BookDownloadManager.handleDownloadError(this.context, result, downloadError, this.errorCode);
                } else {
                    // A cancel during the content fetch is reported by book version through
                    // cancelDownload, unlike the license-stage cancel above, which passes the
                    // entry.
                    BookDownloadManager.cancelDownload(this.book.getVersion(), this.context);
                }
            } else if (!result.isReadOnly()) {
                // A completed entry that is not read-only is finished by id. A read-only entry is
                // finished with a freshly loaded book record only while its download is still
                // active for this version and product type; otherwise it also falls back to
                // finishing by id.
                BookDownloadManager.completeDownloadById(this.book.getVersion(), this.context);
            } else if (BookDownloadManager.isDownloadActive(this.book.getVersion(), result.getProductType())) {
                BookDownloadManager.completeBookDownload(this.bookRepository.getBook(this.book.getVersion()), this.context);
            } else {
                BookDownloadManager.completeDownloadById(this.book.getVersion(), this.context);
            }
        }

        // This runs after every outcome, errors and cancels included, so a selected entry always
        // gets its wait and has its finish listener taken.
        this.waitAndRetry(result);
    }

    /**
     * ライセンスユニットを取得し、ダウンロード結果を判定する.
     *
     * @param result ダウンロード情報
     * @return DownloadError
     */
    private DownloadError determineResult(final BookEntry result) {
        // Book-shelf design products skip the view-mode and expiry steps. They still fetch the
        // license unit and OPF files below, but return before the reading state is saved.
        if (ProductInfo.ProductType.PRODUCT_BOOKSHELFDESIGN != result.getProductType()) {
            if (this.book instanceof BookRecord) {
                ((BookRecord) this.book).setViewMode(result.getSource());
            }
            //期限切れの場合はエラーとする.
            if (CheckExpiryTask.refreshIfExpired(this.context, this.book, this.bookRepository)) {
                // An expired book stops here before any network call, and handleResult then
                // reports DRM_EXPIRED through handleDownloadError.
                return DownloadError.DRM_EXPIRED;
            }
        }

        // fetchLicenseUnit and the OPF fetch helpers have already translated library exceptions,
        // so the catches below see only Epub*, Auth, FileStorage, 408 HttpStatus and remaining
        // asset exceptions.
        try {
            //ライセンスユニットのダウンロード
            final ReflectFile licenseUnitFile = this.fetchLicenseUnit(result);
            try {
                // A StorageException while opening the unit, as opposed to one while fetching it,
                // is logged as D00004 and reported as a plain DOWNLOAD_FAILED.
                this.license = DrmUnitUtils.openDrmUnit(this.getApplicationContext(), licenseUnitFile.getPath(), result.getProductId());
            } catch (final StorageException e) {
                new LogUploadTask(this.getApplicationContext()).executeOnThreadPool(new String[]{LogCode.D00004.toString()});
                return DownloadError.DOWNLOAD_FAILED;
            }

            // The two license flags are independent: isAllowed fetches the alternate OPF and
            // hasInvalidMeta fetches the regular one. Either, both or neither may be fetched, and
            // a name stays null when its file was not fetched.
            String opfAltFile = null;
            if (this.license.isAllowed()) {
                opfAltFile = this.fetchOpfFileAlt(result).getName();
            }
            String opfFile = null;
            if (this.license.hasInvalidMeta()) {
                opfFile = this.fetchOpfFile(result).getName();
            }

            // Design products end here with DRM_COMPLETED after the OPF fetches, so handleResult
            // still goes on to fetch their content file.
            if (ProductInfo.ProductType.PRODUCT_BOOKSHELFDESIGN == result.getProductType()) {
                return DownloadError.DRM_COMPLETED;
            }

            //リーディングステータスを保存する
            final ReadingState entry = new ReadingState();
            // The reading state is labelled with the book version and records the two generation
            // numbers from the license. It is attached to the in-memory book and saved, so later
            // steps and the database agree.
            entry.setLabel(this.book.getVersion());
            entry.setPosition(this.license.getLicense().getEpubContentsEncryptGeneration());
            entry.setStatus(this.license.getLicense().getLicenseUnitGeneration());
            this.book.setReadingState(entry);
            this.bookRepository.saveEntry(entry);

            // A license that is not allowed still returns DRM_COMPLETED, so the content download
            // proceeds; only the OPF-name save below is skipped.
            if (!this.license.isAllowed()) {
                return DownloadError.DRM_COMPLETED;
            }

            //OPFファイル名をデータベースに保存する
            if (!(EpubTextUtils.isNullOrEmpty(opfAltFile) && EpubTextUtils.isNullOrEmpty(opfFile))) {
                this.bookRepository.existsBook(opfAltFile, opfFile, this.book.getSeries() + this.book.getVersion());
            }
            return DownloadError.DRM_COMPLETED;
        } catch (final EpubResourceException e) {
            // EpubResourceException is thrown by fetchLicenseUnit when storage access fails. It
            // has its own catch ahead of the general EpubException one and maps to
            // MEMORY_NOT_ENOUGH.
            return DownloadError.MEMORY_NOT_ENOUGH;
        } catch (final EpubException e) {
            // The checks run in a fixed order. A detail on the exception wins over everything
            // else, so such an exception never reaches the code, status or logging branches below.
            if (null != e.getDetail()) {
                return e.getDetail();
            }
            // fetchLicenseUnit turns an HTTP 404 into an EpubException carrying code 404, which
            // ends here as NOT_FOUND.
            if (null != e.getCode() && 404 == e.getCode()) {
                return DownloadError.NOT_FOUND;
            }
            if (e instanceof EpubMessageException) {
                //ネットワーク接続不可時のエラー。
                return DownloadError.NETWORK_ERROR;
            }
            // Known subscription statuses map to their own errors, and any other status defaults
            // to NOT_FOUND.
            if (null != e.getStatus()) {
                switch (e.getStatus()) {
                    case E12002_SUBSCRIPTION_DATA_NOT_FOUND:
                        return DownloadError.SUBSCRIPTION_BOOK_DATA_NOT_FOUND;
                    case E12004_SUBSCRIPTION_AUTHORITY_ERROR:
                        return DownloadError.SUBSCRIPTION_AUTHORITY_ERROR;
                    case E12001_SUBSCRIPTION_DATA_UPDATING:
                        return DownloadError.SUBSCRIPTION_UPDATING;
                    default:
                        return DownloadError.NOT_FOUND;
                }
            }
            // fetchLicenseUnit throws EpubSystemStorageException when the storage failure's cause
            // was a FileNotFoundException. For design products this branch is skipped and the
            // exception falls through to the message and stack-trace logging.
            if (ProductInfo.ProductType.PRODUCT_BOOKSHELFDESIGN != result.getProductType()
                    && e instanceof EpubSystemStorageException) {
                new LogUploadTask(this.getApplicationContext()).executeOnThreadPool(new String[]{((EpubSystemStorageException) e).getSource().toString()});
                return DownloadError.BOOK_LICENSE_UNIT_SAVE_ERROR;
            }
            // The errorCode field is overwritten here, possibly with null, and handleResult passes
            // whatever it holds to handleDownloadError.
            this.errorCode = ErrorCode.fromCode(e.getMessage());
            if (null != this.errorCode) {
                new LogUploadTask(this.getApplicationContext()).executeOnThreadPool(new String[]{this.errorCode.toString()});
                return DownloadError.LICENSEUNIT_DECODE_ERROR;
            }

            //エラー発生箇所をログとして送信する
            final StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace.length <= 0) {
                new LogUploadTask(this.getApplicationContext()).executeOnThreadPool(new String[]{LogCode.D00005.toString()});
                return DownloadError.DOWNLOAD_FAILED;
            }
            final StackTraceElement element = stackTrace[0];
            // The class name is shortened by splitting on the dot pattern, and empty results fall
            // back to the placeholders "class" and "method".
            String className = EpubTextUtils.lastSplitPart(element.getClassName(), "\\.");
            if (EpubTextUtils.isNullOrEmpty(className)) {
                className = "class";
            }
            String methodName = element.getMethodName();
            if (EpubTextUtils.isNullOrEmpty(methodName)) {
                methodName = "method";
            }
            final String lineNumber = element.getLineNumber() < 0 ? "line" : String.valueOf(element.getLineNumber());
            new LogUploadTask(this.getApplicationContext()).executeOnThreadPool(new String[]{LogCode.D00005.toString(), className, methodName, lineNumber});
            return DownloadError.DOWNLOAD_FAILED;
        } catch (final AuthException e) {
            // AuthException comes from an HTTP 401 or 403 in any of the fetch helpers.
            return DownloadError.AUTH_FAILED;
        } catch (final FileStorageException e) {
            // A FileStorageException is treated as a cancel and routed by handleResult to
            // handleDownloadCancelled.
            return DownloadError.DOWNLOAD_CANCEL;
        } catch (final HttpStatusException e) {
            // The fetch helpers rethrow HttpStatusException only for status 408, so that status is
            // what reaches this catch and is reported as SERVER_MAINTENANCE.
            return DownloadError.SERVER_MAINTENANCE;
        } catch (final AssetException e) {
            return DownloadError.DOWNLOAD_FAILED;
        }
    }

    /**
     * 書籍データをダウンロードする.
     *
     * @param result ダウンロードしたい書籍
     * @return ダウンロード結果を示すステータス
     */
    private DownloadError downloadContent(final BookEntry result) {
        try {
            //コンテンツファイルのダウンロード
            final String fileNamePrefix = this.fetchContentFile(result, this.license).getName();
            final int position = fileNamePrefix.lastIndexOf('.');
            final String fileName = position > -1 ? fileNamePrefix.substring(0, position) : fileNamePrefix;

            if (ProductInfo.ProductType.PRODUCT_BOOKSHELFDESIGN != result.getProductType()) {
                // Book data is recorded and the book marked read only while traceSuppressed is
                // false.
                if (!this.traceSuppressed) {
                    KReaderLog.debug("[trace info]GalnorexService: ViewerTypeValue:" + result.getSource());

                    // For a BookRecord with a HISPEED source, the sub level is passed as the page;
                    // setBookData then decides whether it becomes the last page or the min
                    // version.
                    if (this.book instanceof BookRecord && BookFormat.HISPEED == result.getSource()) {
                        //HiSpeedViewerの場合
                        this.setBookData(fileName, ((BookRecord) this.book).getSubLevel(), result);
                    } else {
                        this.setBookData(fileName, this.book.getLastPage(), result);
                    }

                    // markRead goes through a new BookDatabase on the shared writable database,
                    // not through the bookRepository field.
                    final SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getWritableDatabase();
                    new BookDatabase(db).markRead(this.book);
                }

                // The rename for system storage runs after the book data is set, and uses the
                // book's loader file for this context.
                if (this.book instanceof BookRecord && FontStorageType.SYSTEM_STORAGE == result.getStorageType()) {
                    ((BookRecord) this.book).renameBookFile(this.book.getLoader(this.context), this.context);
                }
            }
            // With no book record, key storage is skipped and the download still counts as
            // COMPLETED.
            if (null != this.book) {
                final SharedPreferences prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
                // The key goes beside the book: storeBookKey writes it into <folder>/<cover url>, the
                // folder that holds the book file (loader) and that verifyKeyFile reads back.
                BookKeyStore.storeBookKey(this.book, this.book.getLoader(this.context).getParentFile().getParent(), this.context);
                final boolean storeKey = BookKeyStore.encryptAndStore(this.book.getTag(), this.book, this.context, prefs);
                // Only a true result from encryptAndStore yields COMPLETED; false turns the whole
                // download into DOWNLOAD_FAILED even though the content file was fetched.
                return !storeKey ? DownloadError.DOWNLOAD_FAILED : DownloadError.COMPLETED;
            } else {
                return DownloadError.COMPLETED;
            }
        } catch (final EpubResourceException e) {
            this.markBookFailed(result);
            return DownloadError.MEMORY_NOT_ENOUGH;
        } catch (final EpubDownloadException e) {
            this.markBookFailed(result);
            return DownloadError.EXTERNAL_MEMORY_NOT_ENOUGH;
        } catch (final EpubStorageException e) {
            this.markBookFailed(result);
            return DownloadError.CUSTOM_STORAGE_NOT_ENOUGH;
        } catch (final EpubContentException e) {
            this.markBookFailed(result);
            return DownloadError.EXTERNAL_STORAGE_NOT_MOUNT;
        } catch (final EpubException e) {
            // Every EpubException reaching this catch discards partial data first, whichever error
            // it is finally mapped to.
            this.markBookFailed(result);
            if (null != e.getCode() && 404 == e.getCode()) {
                return DownloadError.NOT_FOUND;
            } else if (null != e.getStatus()) {
                switch (e.getStatus()) {
                    case E12002_SUBSCRIPTION_DATA_NOT_FOUND:
                        return DownloadError.SUBSCRIPTION_BOOK_DATA_NOT_FOUND;
                    case E12004_SUBSCRIPTION_AUTHORITY_ERROR:
                        return DownloadError.SUBSCRIPTION_AUTHORITY_ERROR;
                    case E12001_SUBSCRIPTION_DATA_UPDATING:
                        return DownloadError.SUBSCRIPTION_UPDATING;
                    default:
                        return DownloadError.NOT_FOUND;
                }
            } else if (e instanceof EpubMessageException) {
                //ネットワーク接続不可時のエラー。
                return DownloadError.NETWORK_ERROR;
            } else if ((ProductInfo.ProductType.PRODUCT_BOOKSHELFDESIGN == result.getProductType())
                    || !(e instanceof EpubBookException)) {
                return DownloadError.DOWNLOAD_FAILED;
            } else {
                // Both branches return BOOK_CONTENTS_SAVE_ERROR. They differ only in the upload:
                // the known error code, or an empty string when the message matches none.
                this.errorCode = ErrorCode.fromCode(e.getMessage());
                if (null == this.errorCode) {
                    new LogUploadTask(this.getApplicationContext()).executeOnThreadPool(new String[]{""});
                    return DownloadError.BOOK_CONTENTS_SAVE_ERROR;
                } else {
                    new LogUploadTask(this.getApplicationContext()).executeOnThreadPool(new String[]{this.errorCode.toString()});
                    return DownloadError.BOOK_CONTENTS_SAVE_ERROR;
                }
            }
        } catch (final AuthException e) {
            // AuthException, HttpStatusException and AssetException do not discard the partial
            // data, unlike the storage failures and FileStorageException.
            return DownloadError.AUTH_FAILED;
        } catch (final FileStorageException e) {
            // A cancel during the content fetch also discards partial data before DOWNLOAD_CANCEL
            // is returned.
            this.markBookFailed(result);
            return DownloadError.DOWNLOAD_CANCEL;
        } catch (final HttpStatusException e) {
            return DownloadError.SERVER_MAINTENANCE;
        } catch (final AssetException e) {
            return DownloadError.DOWNLOAD_FAILED;
        }
    }

    /**
     * ダウンロードに失敗した書籍のデータを破棄する.
     *
     * @param item ダウンロード情報
     */
    private void markBookFailed(final BookEntry item) {
        // Cleanup is skipped when the entry has a file path and is not read-only. It runs when the
        // path is null or the entry is read-only; for example, path "/x" with readOnly false keeps
        // the data.
        if (item.getFilePath() != null && !item.isReadOnly()) {
            return;
        }
        // The DRM units are deleted first. The download state is then cleared and the book updated
        // through a fresh BookDatabase, not the bookRepository field.
        DrmUnitUtils.deleteUnits(this.context, this.book);
        final SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getWritableDatabase();
        final BookshelfStore2 bookRepository = new BookDatabase(db);
        bookRepository.clearDownload(this.book);
        bookRepository.updateBook(this.book, this.context);
    }

    /**
     * コンテンツファイルをダウンロードする.
     *
     * @param item    ダウンロード情報
     * @param license 暗号化ユニット
     * @return ダウンロードしたファイル
     * @throws AuthException        認証エラー
     * @throws FileStorageException ファイルストレージエラー
     * @throws HttpStatusException  HTTPステータス例外
     * @throws EpubException        ダウンロード例外
     */
    private ReflectFile fetchContentFile(final BookEntry item, final EpubContent license) throws AuthException, FileStorageException, HttpStatusException, EpubException {
        try {
            // The content file is fetched with the DRM unit opened in determineResult.
            return DownloadServices.getInstance().getBookDownloader().download(this.getApplicationContext(), item, license);
        } catch (final HttpStatusException e) {
            // A 401 or 403 becomes AuthException. A 404 becomes an EpubException with code 404,
            // which downloadContent maps to NOT_FOUND. A 408 is rethrown as is, and any other
            // status becomes an EpubContextException with the status in its message.
            if (e.getStatusCode() == HTTP_UNAUTHORIZED || e.getStatusCode() == HTTP_FORBIDDEN) {
                throw new AuthException(e);
            } else if (e.getStatusCode() == HTTP_NOT_FOUND) {
                throw new EpubException("failed to download content file", HTTP_NOT_FOUND);
            } else if (e.getStatusCode() == HTTP_CLIENT_TIMEOUT) {
                throw e;
            } else {
                throw new EpubContextException(this.getApplicationContext(), "failed to download content file : " + e.getStatusCode(), item, item.getStorageType(), e);
            }
        } catch (final AssetNotFoundException e) {
            //ネットワーク接続不可時のエラー。
            throw new EpubMessageException("device is off-line");
        } catch (final StorageException e) {
            // FileNotFoundException is a subclass of IOException, so it is tested first. Its error
            // code depends on the storage type: E01301 for internal, E01302 for custom and E01303
            // for any other. Any other IOException cause gives E01304.
            if (e.getCause() instanceof FileNotFoundException) {
                switch (item.getStorageType()) {
                    case INTERNAL_STORAGE:
                        throw new EpubBookException(this.getApplicationContext(), item, ErrorCode.E01301, e.getCause(), e.getMessage());
                    case CUSTOM_STORAGE:
                        throw new EpubBookException(this.getApplicationContext(), item, ErrorCode.E01302, e.getCause(), e.getMessage());
                    default:
                        throw new EpubBookException(this.getApplicationContext(), item, ErrorCode.E01303, e.getCause(), e.getMessage());
                }
            } else if (e.getCause() instanceof IOException) {
                throw new EpubBookException(this.getApplicationContext(), item, ErrorCode.E01304, e.getCause(), e.getMessage());
            } else {
                throw new EpubContextException(this.getApplicationContext(), e.getMessage() != null ? e.getMessage() : "failed to download content file.", item, item.getStorageType(), e);
            }
        } catch (final StorageAccessException e) {
            // The storage type picks the exception class, and downloadContent maps each class to a
            // different not-enough-space error.
            switch (item.getStorageType()) {
                case INTERNAL_STORAGE:
                    throw new EpubDownloadException(this.getApplicationContext(), item, item.getStorageType(), e);
                case CUSTOM_STORAGE:
                    throw new EpubStorageException(this.getApplicationContext(), item, item.getStorageType(), e);
                default:
                    throw new EpubResourceException(this.getApplicationContext(), item, item.getStorageType(), e);
            }
        } catch (final ParseException2 | ContentException e) {
            // Parse and content failures become EpubContextException, which downloadContent
            // reports as DOWNLOAD_FAILED.
            throw new EpubContextException(this.getApplicationContext(), e.getMessage(), item, item.getStorageType(), e);
        }
    }

    /**
     * ライセンスユニットをダウンロードする.
     *
     * @param item ダウンロード情報
     * @return ダウンロードしたファイル
     * @throws AuthException        認証エラー
     * @throws FileStorageException ファイルストレージエラー
     * @throws HttpStatusException  HTTPステータス例外
     * @throws EpubException        ダウンロード例外
     */
    private ReflectFile fetchLicenseUnit(final BookEntry item) throws AuthException, FileStorageException, HttpStatusException, EpubException {
        try {
            final BookContentSource fetcher = DownloadServices.getInstance().getContentDownloader();
            // The boolean passed here is true only for a HISPEED source. A new BookCancelChecker
            // is built from the entry for this call.
            return fetcher.downloadBook(this.getApplicationContext(), item.getProductId(), item.getSource() == BookFormat.HISPEED, item.isFree(), new BookCancelChecker(item));
        } catch (final HttpStatusException e) {
            if (e.getStatusCode() == HTTP_UNAUTHORIZED || e.getStatusCode() == HTTP_FORBIDDEN) {
                throw new AuthException(e);
            } else if (e.getStatusCode() == HTTP_NOT_FOUND) {
                // A 404 becomes an EpubException with code 404, which determineResult maps to
                // NOT_FOUND.
                throw new EpubException("failed to download license unit", HTTP_NOT_FOUND);
            } else if (e.getStatusCode() == HTTP_CLIENT_TIMEOUT) {
                throw e;
            } else {
                // Exceptions from this helper always name SYSTEM_STORAGE, whatever storage type
                // the entry has.
                throw new EpubContextException(this.getApplicationContext(), "failed to download license unit : " + e.getStatusCode(), item, FontStorageType.SYSTEM_STORAGE, e);
            }
        } catch (final AssetNotFoundException e) {
            //ネットワーク接続不可時のエラー。
            throw new EpubMessageException("device is off-line");
        } catch (final StorageException e) {
            if (e.getCause() instanceof FileNotFoundException) {
                // A FileNotFoundException cause becomes EpubSystemStorageException, which
                // determineResult reports as BOOK_LICENSE_UNIT_SAVE_ERROR for products other than
                // book-shelf designs.
                throw new EpubSystemStorageException(this.getApplicationContext(), item, e);
            } else {
                throw new EpubContextException(this.getApplicationContext(), e.getMessage() != null ? e.getMessage() : "failed to download license unit.", item, FontStorageType.SYSTEM_STORAGE, e);
            }
        } catch (final StorageAccessException e) {
            // Any storage-access failure here becomes EpubResourceException, so determineResult
            // reports MEMORY_NOT_ENOUGH.
            throw new EpubResourceException(this.getApplicationContext(), item, FontStorageType.SYSTEM_STORAGE, e);
        }
    }

    /**
     * OPFAltファイルをダウンロードする.
     *
     * @param item ダウンロード情報
     * @return ダウンロードしたファイル
     * @throws AuthException        認証エラー
     * @throws FileStorageException ファイルストレージエラー
     * @throws HttpStatusException  HTTPステータス例外
     * @throws EpubMessageException メッセージ例外
     * @throws EpubContextException コンテキスト例外
     */
    private ReflectFile fetchOpfFileAlt(final BookEntry item) throws AuthException, FileStorageException, HttpStatusException, EpubMessageException, EpubContextException {
        try {
            final PackFetcher fetcher = DownloadServices.getInstance().getPackFetcher();
            return fetcher.fetchPackAlternate(this.getApplicationContext(), item.getProductId(), item.isFree(), item.getStorageType(), new BookCancelChecker(item));
        } catch (final HttpStatusException e) {
            // Unlike the license and content helpers, there is no 404 case here, so a 404 becomes
            // an EpubContextException carrying the status in its message.
            if (e.getStatusCode() == HTTP_UNAUTHORIZED || e.getStatusCode() == HTTP_FORBIDDEN) {
                throw new AuthException(e);
            } else if (e.getStatusCode() == HTTP_CLIENT_TIMEOUT) {
                throw e;
            } else {
                throw new EpubContextException(this.getApplicationContext(), "failed to download OPFFile : " + e.getStatusCode(), item, item.getStorageType(), e);
            }
        } catch (final AssetNotFoundException e) {
            //ネットワーク接続不可時のエラー。
            throw new EpubMessageException("device is off-line");
        } catch (final StorageException e) {
            // A FileNotFoundException cause is reported the same way as for the license unit,
            // through EpubSystemStorageException.
            if (e.getCause() instanceof FileNotFoundException) {
                throw new EpubSystemStorageException(this.getApplicationContext(), item, e);
            } else {
                throw new EpubContextException(this.getApplicationContext(), e.getMessage() != null ? e.getMessage() : "failed to download OPFFile.", item, item.getStorageType(), e);
            }
        } catch (final StorageAccessException e) {
            throw new EpubResourceException(this.getApplicationContext(), item, item.getStorageType(), e);
        }
    }

    /**
     * OPFファイルをダウンロードする.
     *
     * @param item ダウンロード情報
     * @return ダウンロードしたファイル
     * @throws AuthException        認証エラー
     * @throws FileStorageException ファイルストレージエラー
     * @throws HttpStatusException  HTTPステータス例外
     * @throws EpubMessageException メッセージ例外
     * @throws EpubContextException コンテキスト例外
     */
    private ReflectFile fetchOpfFile(final BookEntry item) throws AuthException, FileStorageException, HttpStatusException, EpubMessageException, EpubContextException {
        try {
            final PackFetcher fetcher = DownloadServices.getInstance().getPackFetcher();
            return fetcher.fetchPack(this.getApplicationContext(), item.getProductId(), item.isFree(), item.getStorageType(), new BookCancelChecker(item));
        } catch (final HttpStatusException e) {
            // The status mapping is the same as in fetchOpfFileAlt, with no 404 case; only the
            // fetch call differs, fetchPack instead of fetchPackAlternate.
            if (e.getStatusCode() == HTTP_UNAUTHORIZED || e.getStatusCode() == HTTP_FORBIDDEN) {
                throw new AuthException(e);
            } else if (e.getStatusCode() == HTTP_CLIENT_TIMEOUT) {
                throw e;
            } else {
                throw new EpubContextException(this.getApplicationContext(), "failed to download OPFFile : " + e.getStatusCode(), item, item.getStorageType(), e);
            }
        } catch (final AssetNotFoundException e) {
            //ネットワーク接続不可時のエラー。
            throw new EpubMessageException("device is off-line");
        } catch (final StorageException e) {
            if (e.getCause() instanceof FileNotFoundException) {
                throw new EpubSystemStorageException(this.getApplicationContext(), item, e);
            } else {
                throw new EpubContextException(this.getApplicationContext(), e.getMessage() != null ? e.getMessage() : "failed to download OPFFile.", item, item.getStorageType(), e);
            }
        } catch (final StorageAccessException e) {
            throw new EpubResourceException(this.getApplicationContext(), item, item.getStorageType(), e);
        }
    }

    /**
     * 書籍データにコンテンツ関連の情報を設定する.
     *
     * @param fileName コンテンツファイル名
     * @param lastPage 設定するページ
     * @param result   ダウンロード情報
     */
    protected void setBookData(final String fileName, final Integer lastPage, final BookEntry result) {
        // For a BookRecord, the view mode is set from the entry's source again before the page is
        // stored.
        if (this.book instanceof BookRecord) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("[trace info]GalnorexService: setDataAssociatedWithBookContents: ViewerTypeValue:" +
                        result.getSource());
            }

            ((BookRecord) this.book).setViewMode(result.getSource());
        }

        // The format is set to the content file name without its extension, as computed in
        // downloadContent.
        this.book.setFormat(fileName);
        if (this.book instanceof BookRecord) {
            // The mode is read after setViewMode above, so it follows the entry's source. In
            // HiSpeed mode the page value goes to the min version; otherwise it goes to the last
            // page.
            if (((BookRecord) this.book).isHispeedMode()) {
                //HiSpeedViewerの場合
                ((BookRecord) this.book).setMinVersion(lastPage);
            } else {
                this.book.setLastPage(lastPage);
            }
        } else {
            this.book.setLastPage(lastPage);
        }
    }

    /**
     * ダウンロードの終了を待つ.
     *
     * @param result ダウンロード情報
     */
    private void waitAndRetry(final BookEntry result) {
        // Only selected entries wait, matching prepareDownload, which registers the finish
        // listener only for selected entries.
        if (result.isSelected()) {
            try {
                // The wait is 450 ms followed by up to five 50 ms sleeps, ending early once
                // cancelled: at most 700 ms, and 450 ms if cancel was set before the loop.
                // Interrupts are ignored and only shorten a single sleep.
                Thread.sleep(450L);
            } catch (final InterruptedException e) {
                // ignore
            }

            for (int i = 0; i < 5; i++) {
                if (!this.cancelled) {
                    try {
                        Thread.sleep(50L);
                    } catch (final InterruptedException e2) {
                        // ignore
                    }
                } else {
                    break;
                }
            }

            // The listener is taken by book version once the wait ends, whether or not the download
            // was cancelled.
            BookDownloadManager.takeFinishListener(this.book.getVersion());
        }
    }

    //キャンセル処理
    public static void cancelWork(GalnorexServiceWorker galnorexServiceWorker) {
        // Setting the flag has no effect on the download itself; it only ends the wait loop in
        // waitAndRetry early.
        galnorexServiceWorker.cancel();
    }

    /**
     * キャンセルを行う.
     */
    private void cancel() {
        this.cancelled = true;
    }

    //Workerメイン
    @Override
    public Result doWork() {

        final Data inputData = this.getInputData();
        // The entry is looked up by the "uuid" string from the input data; a missing key leads
        // straight to failure.
        final String uuid = inputData.getString("uuid");

        if(uuid != null) {
            final ProductInfo result = BookDownloadManager.findActiveDownload(uuid);
            // The type checks run in order, so an object matching several types takes the first
            // matching branch.
            if (result != null) {
                //通信
                if (result instanceof BookEntry) this.prepareDownload((BookEntry) result);
                else if (result instanceof StringIntItem) this.downloadSkin((StringIntItem) result);
                else if (result instanceof ApiEndpoint) this.downloadItem((ApiEndpoint) result);
                else if (result instanceof BookEntry2) this.downloadContents((BookEntry2) result);

                // Success is returned whenever an entry was found, even when the download failed
                // or no type matched. Outcomes are reported through BookDownloadManager instead.
                return Result.success();
            }
        }

        // アクティブ入手情報が見つからなかった場合は、Workerを失敗で完了させます。
        return Result.failure();
    }

    /**
     * 書籍のダウンロードを準備する.
     */
    private void prepareDownload(final BookEntry current) {
        //書籍情報取得
        final SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getWritableDatabase();
        // The repository and book are kept in fields because handleResult and its helpers read
        // them later.
        this.bookRepository = new BookDatabase(db);
        this.book = this.bookRepository.findBook(current.getProductId());

        //終了リスナの登録
        if (current.isSelected()) {
            // This registration is paired with takeFinishListener in waitAndRetry, which uses the
            // same version and the same isSelected condition.
            BookDownloadManager.registerFinishListener(this.book.getVersion(), this.progressListener);
        }

        KReaderLog.debug("### GalnorexServiceWorker doWork() : " + this.book.getTitle());

        //現在ダウンロード中のタイトルを表示させる
        showNotification(current);
    }

    /**
     * ダウンロード項目をダウンロードする.
     *
     * @param current ダウンロード情報
     */
    private void downloadItem(final ApiEndpoint current) {
        try {
            // The file is saved from the entry's URL with its session token. Completion is
            // reported only if saveFile returns without throwing.
            DownloadServices.getInstance().getFileSaver().saveFile(this.getApplicationContext(), current.getUrl(), current.getSessionToken(), new ReaderCancelAdapter(current));
            BookDownloadManager.handleDownloadComplete(this.getApplicationContext(), current);
        } catch (final FileStorageException e) {
            // A FileStorageException is treated as a cancel. AssetNotFoundException is caught
            // before the general AssetException, so being offline maps to NETWORK_ERROR rather
            // than DOWNLOAD_FAILED.
            BookDownloadManager.handleDownloadCancelled(this.getApplicationContext(), current);
        } catch (final AssetNotFoundException e) {
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.NETWORK_ERROR);
        } catch (final StorageAccessException e) {
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.MEMORY_NOT_ENOUGH);
        } catch (final AssetException e) {
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.DOWNLOAD_FAILED);
        }
    }

    /**
     * 書籍のライセンスユニットとOPFファイルをダウンロードする.
     *
     * @param current ダウンロード情報
     */
    private void downloadContents(final BookEntry2 current) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
        final BookshelfStore2 bookRepository = new BookDatabase(db);

        // The stored book is cast to BookRecord for the expiry check and for the series and
        // version used in the OPF-name save.
        final BookRecord book = (BookRecord) bookRepository.findBook(current.getProductId());
        final boolean expired = CheckExpiryTask.refreshIfExpired(this.getApplicationContext(), book, bookRepository);

        if (!expired) {
            try {
                //ライセンスユニットのダウンロード
                final BookContentSource fetcher = DownloadServices.getInstance().getContentDownloader();
                // This repeats the license fetch of determineResult, but raw library exceptions
                // reach this method's catches directly, and a new CancelCheckAdapter is used for
                // each fetch.
                final ReflectFile licenseUnitFile = fetcher.downloadBook(this.getApplicationContext(), current.getProductId(), current.getSource() == BookFormat.HISPEED, current.isFree(), new CancelCheckAdapter(current));

                //ライセンスユニットデータの取得
                final EpubContent content = DrmUnitUtils.openDrmUnit(this.getApplicationContext(), licenseUnitFile.getPath(), current.getProductId());

                //OPFファイルのダウンロード
                final PackFetcher packFetcher = DownloadServices.getInstance().getPackFetcher();
                String opfAltFile = null;
                // The same two flags as in determineResult choose which OPF files are fetched.
                if (content.isAllowed()) {
                    opfAltFile = packFetcher.fetchPackAlternate(this.getApplicationContext(), current.getProductId(), current.isFree(), current.getStorageType(), new CancelCheckAdapter(current)).getName();
                }
                String opfFile = null;
                if (content.hasInvalidMeta()) {
                    opfFile = packFetcher.fetchPack(this.getApplicationContext(), current.getProductId(), current.isFree(), current.getStorageType(), new CancelCheckAdapter(current)).getName();
                }

                //リーディングステータスをデータベースに保存する
                final ReadingState entry = new ReadingState();
                // Unlike determineResult, the reading state is labelled with the product id and is
                // not attached to a book object.
                entry.setLabel(current.getProductId());
                entry.setPosition(content.getLicense().getEpubContentsEncryptGeneration());
                entry.setStatus(content.getLicense().getLicenseUnitGeneration());
                bookRepository.saveEntry(entry);

                //OPFファイル名をデータベースに保存する
                if (content.isAllowed()) {
                    // isAllowed guarantees that the alternate OPF was fetched above, so its name
                    // is set when this save runs.
                    bookRepository.existsBook(opfAltFile, opfFile, book.getSeries() + book.getVersion());
                }
                BookDownloadManager.handleDownloadComplete(this.getApplicationContext(), current);
            } catch (final FileStorageException e) {
                BookDownloadManager.handleDownloadCancelled(this.getApplicationContext(), current);
            } catch (final AuthException e) {
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.AUTH_FAILED);
            } catch (final AssetNotFoundException e) {
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.NETWORK_ERROR);
            } catch (final StorageAccessException e) {
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.MEMORY_NOT_ENOUGH);
            } catch (final HttpStatusException e) {
                // There is no 404 case here: 401 and 403 give AUTH_FAILED, 408 gives
                // SERVER_MAINTENANCE, and any other status gives DOWNLOAD_FAILED.
                final int responseCode = e.getStatusCode();
                if (responseCode == HTTP_UNAUTHORIZED || responseCode == HTTP_FORBIDDEN) {
                    BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.AUTH_FAILED);
                } else if (responseCode == HTTP_CLIENT_TIMEOUT) {
                    BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.SERVER_MAINTENANCE);
                } else {
                    BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.DOWNLOAD_FAILED);
                }
            } catch (final AssetException e) {
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), current, DownloadError.DOWNLOAD_FAILED);
            }
        } else {
            // An expired book is reported without any fetch and with a null error code.
            BookDownloadManager.handleDownloadError(this.getApplicationContext(), current, DownloadError.DRM_EXPIRED, null);
        }
    }

    /**
     * スキンダウンロード.
     *
     * @param skinStatus スキンダウンロード情報
     */
    private void downloadSkin(final StringIntItem skinStatus) {
        try {
            final BookContentSource fetcher = DownloadServices.getInstance().getContentDownloader();
            // Two fetches run in order: downloadBookDefault for the product, then downloadFile,
            // whose returned file name is used for the extraction below.
            fetcher.downloadBookDefault(this.getApplicationContext(), skinStatus.getProductId(), new CancelFlagAdapter(skinStatus));
            final ReflectFile file = DownloadServices.getInstance().getFileDownloader().downloadFile(this.getApplicationContext(), skinStatus.getProductId(), new CancelFlagAdapter(skinStatus));

            final SQLiteDatabase db = DatabaseHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
            final SkinDao2 skinDao = new SkinDao2(db);
            // The downloaded file is processed by BookDownloader.download, and the skin's
            // downloaded version is then recorded with its series id.
            BookDownloader.download(this.getApplicationContext(), skinDao, skinStatus.getProductId(), file.getName());
            skinDao.updateDownloadedVersion(skinStatus.getProductId(), skinStatus.getSeriesId());

            BookDownloadManager.handleDownloadComplete(this.getApplicationContext(), skinStatus);
        } catch (final FileStorageException e) {
            BookDownloadManager.handleDownloadCancelled(this.getApplicationContext(), skinStatus);
        } catch (final AuthException e) {
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.AUTH_FAILED);
        } catch (final AssetNotFoundException e) {
            //ネットワーク接続不可時のエラー。
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.NETWORK_ERROR);
        } catch (final StorageAccessException e) {
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.MEMORY_NOT_ENOUGH);
        } catch (final HttpStatusException e) {
            final int responseCode = e.getStatusCode();
            if (responseCode == HTTP_UNAUTHORIZED || responseCode == HTTP_FORBIDDEN) {
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.AUTH_FAILED);
            } else if (responseCode == HTTP_CLIENT_TIMEOUT) {
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.SERVER_MAINTENANCE);
            } else if (responseCode == HTTP_NOT_FOUND) {
                // Skins, unlike the book-contents path, map HTTP 404 to NOT_FOUND.
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.NOT_FOUND);
            } else {
                BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.DOWNLOAD_FAILED);
            }
        } catch (final AssetException e) {
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.DOWNLOAD_FAILED);
        } catch (final BookDownloader.MissingEntryException e) {
            // A MissingEntryException from BookDownloader is also reported as NOT_FOUND. Any other
            // IOException becomes SKIN_CONTENTS_EXTRACT_ERROR.
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.NOT_FOUND);
        } catch (final IOException e) {
            BookDownloadManager.handleDownloadFailure(this.getApplicationContext(), skinStatus, DownloadError.SKIN_CONTENTS_EXTRACT_ERROR);
        }
    }

    /**
     * ダウンロード通知を表示します。
     */
    public void showNotification(BookEntry result) {
        /*
         * 通知を表示します。
         */
        {
            String channelId = "jp.galnorex.kreader.android.epub.support.GalnorexService";
            String channelName = "Download Status Channel";
            String channelDescription = "Download status notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The channel is created on every call. Android treats creating an existing channel id
            // as an update, so repeated calls reuse the same channel.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            // The channel is silent, with no lights, vibration or sound, and its content is
            // private on the lock screen.
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(2131231352);
            builder.setWhen(System.currentTimeMillis());
            String title = context.getString(2131756175);
            // The message includes the title of the book loaded in prepareDownload, so that method
            // must have set the book field first.
            String message = context.getString(2131756167, book.getTitle());
            builder.setTicker(message);
            builder.setContentTitle(title);
            builder.setContentText(message);
            Intent intent = new Intent();
            // The request code is random in the range 0 to 2147483646. Together with
            // FLAG_CANCEL_CURRENT, each notification gets a fresh PendingIntent.
            int requestCode = new Random().nextInt(0x7FFFFFFF);
            intent.setClass(context, BookshelfListActivity.class);
            intent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", true);
            intent.putExtra("ExitViewer", true);
            // These flags bring an existing bookshelf activity to the top instead of stacking a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_CANCEL_CURRENT
            );
            builder.setContentIntent(contentIntent);

            // The notification is not removed when the user taps it.
            builder.setAutoCancel(false);

            ForegroundInfo foregroundInfo;
            // The foreground notification id is the product id's hash, so repeated downloads of
            // one product reuse the same id. On Android 10 and later, the data-sync service type
            // is also passed.
            if (!AndroidDeviceInfo.isAndroid10OrLater()) {
                foregroundInfo = new ForegroundInfo(result.getProductId().hashCode(), builder.build());
            } else {
                foregroundInfo = new ForegroundInfo(result.getProductId().hashCode(), builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            // The worker is put in the foreground before handleResult runs the whole book download
            // on this worker thread.
            this.setForegroundAsync(foregroundInfo);
            // Workerスレッドの本体処理を呼び出します。
            handleResult(result);
        }
    }
}
