/*
 * Downloads a named file from the catalog service into the app files directory, tracking progress
 * and passing the data through an MD5 verifier while copying. downloadFile calls fetchFileInfo,
 * which checks connectivity and sends the device UUID, version name and stored access token. On a
 * retryable status it re-authorizes and re-sends. storeFile then checks space, sets up progress in
 * BookDownloadManager under the file name, and streams into a file named with
 * BookshelfSkin.itemPrefix. Progress comes back through DownloadProgressListener into
 * reportProgress.
 */
package app.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.galnorex.api.CatalogService;
import app.crypto.Cancellable;
import app.crypto.DigestVerifier;
import app.crypto.StreamCopier;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.ContentException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.ParseException2;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import app.valvizo.ReflectFile;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

public class BookFileDownloader2 extends BaseAuthorizer implements BookFileSource {

    private final CatalogService client;

    public BookFileDownloader2(CatalogService client) {
        this.client = client;
    }

    @Override
    public ReflectFile downloadFile(Context context, String fileName, Cancellable cancellable)
            throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException,
                   StorageException, StorageAccessException, ContentException {
        CatalogService.FileResponse response = fetchFileInfo(context, fileName, 0);
        // The size drives both the free-space check and the maximum progress value.
        long fileSize = response.getFileSize();
        InputStream stream = response.getStream();
        Objects.requireNonNull(stream);
        return storeFile(context, fileName, fileSize, stream, cancellable);
    }

    /**
     * Reports download progress for the given file.
     */
    public static void reportProgress(String fileName, int progress) {
        // DownloadProgressListener calls this statically, so no downloader instance is needed to
        // report progress.
        updateProgressState(fileName, progress);
    }

    private static void updateProgressState(String fileName, int progress) {
        // Each report stores the value and then calls hideProgress for the same file name.
        BookDownloadManager.setProgress(fileName, progress);
        BookDownloadManager.hideProgress(fileName);
    }

    /**
     * retryCount starts at 0. A retryable status with a fresh token from resolveAuthorization
     * re-sends with the count plus one. Otherwise any status other than 200, or a missing body,
     * becomes HttpStatusException.
     */
    private CatalogService.FileResponse fetchFileInfo(Context context, String fileName, int retryCount)
            throws AuthException, HttpStatusException, AssetNotFoundException {
        boolean connected = NetworkUtils.isNetworkAvailable(context);
        if (!connected) {
            throw new AssetNotFoundException();
        }
        String deviceUuid = AppInitializer.getDeviceUuid(context);
        String versionName = ThemeUtils.getVersionName(context);
        String accessToken = new TokenStore(context)
                .getToken()
                .getAccessToken();

        CatalogService.FileRequest request = new CatalogService.FileRequest(
                fileName,
                deviceUuid,
                versionName,
                accessToken
        );

        CatalogService.FileResponse response = client.fetch(request);

        boolean shouldRetry = canRetry(response.getStatusCode(), retryCount);
        if (shouldRetry) {
            AccessToken newToken = resolveAuthorization(context, accessToken);
            if (newToken != null) {
                return fetchFileInfo(context, fileName, retryCount + 1);
            }
        }
        int status = response.getStatusCode();
        if (status != 200) {
            throw new HttpStatusException(response.getStatusCode());
        }
        InputStream stream = response.getStream();
        if (stream == null) {
            throw new HttpStatusException(new IOException());
        }
        return response;
    }

    private ReflectFile storeFile(Context context, String fileName, long fileSize, InputStream stream, Cancellable cancellable)
            throws FileStorageException, StorageException, StorageAccessException, ContentException {
        FontStorageType storageType = FontStorageType.SYSTEM_STORAGE;
        boolean hasSpace = SdCardUtil.hasSpaceOnStorage(fileSize, storageType, context);
        // When space is short, the stream is closed, with close errors ignored, before
        // StorageAccessException is thrown, so no connection is left open.
        if (!hasSpace) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            throw new StorageAccessException(storageType);
        }
        // Progress is reset to 0 and its maximum set to the declared size, cast from long to int,
        // before any bytes arrive.
        BookDownloadManager.setProgress(fileName, 0);
        BookDownloadManager.setMaxProgress(fileName, (int) fileSize);
        DownloadProgressListener progressListener = new DownloadProgressListener(fileName);
        DigestVerifier.Md5Verifier md5Verifier = new DigestVerifier.Md5Verifier();
        String itemPrefix = BookshelfSkin.itemPrefix;
        String targetFileName = itemPrefix + fileName;
        ReflectFile dir = ReflectFile.fromFile(context.getFilesDir());
        ReflectFile targetFile = new ReflectFile(dir, targetFileName);
        // The file is written straight to its final name with no temp copy, so an old file is
        // removed first and every failure path below deletes the partial one.
        FileUtil.deleteRecursively(targetFile);
        try {
            File outputFile = targetFile.toFile();
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile, false);
            OutputStream out = fileOutputStream;
            // The copy receives the progress listener, the MD5 verifier, null for the remaining
            // listener slot, and the cancellation handle.
            StreamCopier.copyStreamWithListeners(stream, out, progressListener, md5Verifier, null, cancellable);
        } catch (IOException ex) {
            FileUtil.deleteRecursively(targetFile);
            throw new StorageException(ex);
        } catch (StorageException | FileStorageException | ContentException ex) {
            FileUtil.deleteRecursively(targetFile);
            throw ex;
        } catch (ParseException2 ex) {
            FileUtil.deleteRecursively(targetFile);
            throw new StorageException(new IOException(ex));
        }
        return targetFile;
    }
}
