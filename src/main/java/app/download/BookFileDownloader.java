/*
 * Downloads a book file and writes it into per-book storage. download first calls fetchBookInfo,
 * which picks the legacy or content-file client by the entry's source, retries after
 * re-authorization when allowed, and accepts only status 200 with a stream. It then calls
 * storeBook, which clears old copies, checks free space, and copies the stream while reporting
 * progress and honouring cancellation. For encrypt generations below 2 the copy also runs an MD5
 * check and a BookStreamWriter hook. That hook calls back into readKeyHeader, which saves the
 * first 48 bytes on the book's database record.
 */
package app.download;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookEntry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.galnorex.api.ContentFileService;
import app.galnorex.api.LegacyBookApiClient;
import app.crypto.DigestVerifier;
import app.crypto.StreamCopier;
import app.crypto.StreamCounter;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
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
import app.license.EpubContent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

import util001.framework.init.AppStrings;

public class BookFileDownloader extends BaseAuthorizer implements BookDownloader {
    /**
     * Two clients serve different book sources: legacyClient handles HISPEED entries and apiClient
     * handles every other source.
     */
    private final ContentFileService apiClient;
    private final LegacyBookApiClient legacyClient;

    public BookFileDownloader(ContentFileService apiClient, LegacyBookApiClient legacyClient) {
        this.apiClient = apiClient;
        this.legacyClient = legacyClient;
    }

    @Override
    public ReflectFile download(Context context, BookEntry entry, EpubContent content) throws AuthException, FileStorageException, ParseException2, HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException, ContentException {
        // The fetch starts at attempt 0; the encrypt generation read from content later decides
        // which checks storeBook runs during the copy.
        BookResponse response = fetchBookInfo(context, entry, content, 0);
        KReaderLog.error("########################### getCryptVersion : " + content.getEncryptGeneration());
        long totalBytes = response.length;
        int genCode = content.getEncryptGeneration();
        // fetchBookInfo only returns a response whose stream was checked non-null, so this guard
        // holds for any returned response.
        InputStream stream = Objects.requireNonNull(response.stream);
        return storeBook(context, entry, totalBytes, genCode, stream);
    }

    /**
     * Builds the request from the stored access token, app version name and device UUID, and
     * throws AssetNotFoundException before any request when the network is unavailable.
     */
    private BookResponse fetchBookInfo(Context context, BookEntry entry, EpubContent content, int attempt) throws AuthException, HttpStatusException, AssetNotFoundException {
        if (!NetworkUtils.isNetworkAvailable(context)) throw new AssetNotFoundException();
        TokenStore tokenStore = new TokenStore(context);
        String accessToken = tokenStore.getToken().getAccessToken();
        String versionName = ThemeUtils.getVersionName(context);
        String uuid = AppInitializer.getDeviceUuid(context);

        BookFormat source = entry.getSource();
        BookResponse response;

        // HISPEED entries take the legacy endpoint; its request carries no allowed flag.
        if (BookFormat.HISPEED == source) {
            LegacyBookApiClient.Request request = new LegacyBookApiClient.Request(entry.isFree(), uuid, versionName, entry.getProductId(), accessToken);
            response = new BookResponse(legacyClient.fetch(request));
        } else {
            // The content service is told the content is invalid whenever the license content is
            // not allowed.
            boolean invalid = !content.isAllowed();
            ContentFileService.Request request = new ContentFileService.Request(entry.isFree(), invalid, entry.getProductId(), uuid, versionName, accessToken);
            response = new BookResponse(apiClient.fetch(request));
        }

        // When canRetry accepts this status and attempt count, resolveAuthorization is asked for a
        // token; a non-null result makes a recursive call with attempt + 1 that re-reads the
        // access token from a new TokenStore. A null result falls through to the status check.
        if (canRetry(response.status, attempt)) {
            AccessToken newToken = resolveAuthorization(context, accessToken);
            if (newToken != null) return fetchBookInfo(context, entry, content, attempt + 1);
        }

        int statusCode = response.status;
        // Anything but 200 becomes HttpStatusException with that code; a 200 with no stream
        // becomes HttpStatusException wrapping an IOException.
        if (statusCode == 200) {
            InputStream stream = response.stream;
            if (stream == null) throw new HttpStatusException(new IOException());
        } else {
            throw new HttpStatusException(response.status);
        }

        return response;
    }

    private ReflectFile storeBook(Context context, BookEntry entry, long totalBytes, int genCode, InputStream stream) throws FileStorageException, ParseException2, StorageException, StorageAccessException, ContentException {
        String bookId = entry.getProductId();
        // For product id "123" this gives artifactName "book_123", a directory named bookDirPrefix
        // + "book_123", and an output file "book_123" plus the source's extension.
        String artifactName = "book_" + bookId;
        String dirName = AppStrings.bookDirPrefix + artifactName;

        // A null storage type clears this book's directory on every storage type before the new
        // download.
        cleanTempFiles(context, dirName, null);

        FontStorageType storageType = entry.getStorageType();
        // The stream is closed before throwing, so a refused download does not leave the response
        // open.
        if (!SdCardUtil.hasSpaceOnStorage(totalBytes, storageType, context)) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            throw new StorageAccessException(entry.getStorageType());
        }

        BookDownloadManager.setProgress(bookId, 0);
        // The progress maximum is the content length cast to int.
        BookDownloadManager.setMaxProgress(bookId, (int) totalBytes);

        BookProgressListener progressListener = new BookProgressListener(entry);

        DigestVerifier.Md5Verifier verifier = null;
        StreamCounter streamCounter = null;

        // Only generations below 2 get the digest check and the key header read
        if (2 > genCode) {
            verifier = new DigestVerifier.Md5Verifier();
            streamCounter = new BookStreamWriter(this, context, entry);
        }

        BookCancelChecker cancelChecker = new BookCancelChecker(entry);
        try {
            ReflectFile storageDir = FileUtil.getStorageFile(context, entry.getStorageType(), dirName);
            ReflectFile outputFile = new ReflectFile(storageDir, artifactName + entry.getSource().extension);
            FileOutputStream fos = new FileOutputStream(outputFile.toFile(), false);
            // The copier gets the progress listener, the verifier, the stream hook and the cancel
            // checker; verifier and hook are null for generation 2 and above.
            StreamCopier.copyStreamWithListeners(stream, fos, progressListener, verifier, streamCounter, cancelChecker);
            return outputFile;
        } catch (AssetException ex) {
            cleanTempFiles(context, dirName, entry.getStorageType());
            throw ex;
        } catch (IOException ex) {
            cleanTempFiles(context, dirName, entry.getStorageType());
            throw new StorageException(ex);
        }
    }

    private int processStream(Context context, BookEntry entry, InputStream stream) throws ParseException2 {
        return readKeyHeader(context, stream, entry.getProductId());
    }

    /**
     * Reads one block of up to 48 bytes, turns it into a String with ISO-8859-1 so each byte maps
     * to one char, and stores it with setLabel on the book found by id. It returns the count read,
     * which is always 48 on success.
     */
    int readKeyHeader(Context context, InputStream stream, String bookId) throws ParseException2 {
        try {
            byte[] buffer = new byte[48];
            int bytesRead = stream.read(buffer);
            // A single read that returns fewer than 48 bytes, including -1 at end of stream, fails
            // the parse.
            if (bytesRead < 48) throw new ParseException2("downloaded contents too short (<48)");

            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            BookshelfStore2 store = new BookDatabase(db);
            BookInfoSource foundEntry = store.findBook(bookId);
            String keyData = new String(buffer, StandardCharsets.ISO_8859_1);
            store.setLabel(foundEntry, keyData);

            return bytesRead;
        } catch (IOException exc) {
            throw new ParseException2("xor key read failed. message=" + exc.getMessage());
        }
    }

    /**
     * Sets the book's progress value and then calls hideProgress for the same product id.
     */
    private static void applyProgress(BookEntry entry, int progress) {
        BookDownloadManager.setProgress(entry.getProductId(), progress);
        BookDownloadManager.hideProgress(entry.getProductId());
    }

    /**
     * Public static bridge so BookProgressListener can reach the private applyProgress.
     */
    public static void reportProgress(BookEntry entry, int progress) {
        applyProgress(entry, progress);
    }

    /**
     * Public static bridge so BookStreamWriter can reach the private processStream.
     */
    public static int writeBook(BookFileDownloader downloader, Context context, BookEntry entry, InputStream stream) throws ParseException2 {
        return downloader.processStream(context, entry, stream);
    }

    private void cleanTempFiles(Context ctx, String dirName, FontStorageType storageType) {
        // Any exception for one storage type is ignored, so a failing storage does not stop the
        // rest from being cleared.
        FontStorageType[] targets = storageType == null ? FontStorageType.values() : new FontStorageType[]{storageType};
        for (FontStorageType type : targets) {
            try {
                ReflectFile parent = FileUtil.getStorageDir(ctx, type);
                ReflectFile target = new ReflectFile(parent, dirName);
                FileUtil.deleteRecursively(target);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Gives both client response types one shape of status, content length and stream, so
     * fetchBookInfo and download handle them the same way.
     */
    private static class BookResponse {
        private final int status;
        private final int length;
        private final InputStream stream;

        private BookResponse(int status, int length, InputStream stream) {
            this.status = status;
            this.length = length;
            this.stream = stream;
        }

        public BookResponse(LegacyBookApiClient.Response response) {
            this(response.getStatusCode(), response.getContentLength(), response.getStream());
        }

        public BookResponse(ContentFileService.Response response) {
            this(response.getStatusCode(), response.getContentLength(), response.getStream());
        }
    }
}
