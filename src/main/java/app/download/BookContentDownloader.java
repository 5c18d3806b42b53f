/*
 * Downloads book content from the server through a BookApiClient, either returning the raw
 * response stream or saving it into app storage. Both public paths start with fetchWithRetry. It
 * checks connectivity and sends pending error reports when ErrorReportUploader.enabled is set. It
 * then builds a request from the device UUID, app version name, stored access token and the
 * caller's token, and re-sends after re-authorization when the base class allows. storeBook checks
 * free space and copies the stream into an underscore-prefixed temp file. It then opens that file
 * as a DRM unit to learn its version number and renames it into that version's unit directory.
 */
package app.download;

import app.sync.ErrorReportUploader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.galnorex.api.BookApiClient;
import app.crypto.Cancellable;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import app.valvizo.ReflectFile;
import app.license.DrmUnitUtils;
import app.crypto.StreamCopier;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates the constructor that takes the final client field.
 */
@RequiredArgsConstructor
public class BookContentDownloader extends BaseAuthorizer implements BookContentSource {

    private final BookApiClient client;

    @Override
    public InputStream openStream(Context context, String token, boolean apiVersion, boolean resource)
            throws AuthException, HttpStatusException, AssetNotFoundException {
        // fetchWithRetry has already rejected a missing stream, so the null check below is a
        // second guard; the caller owns the returned stream and must close it.
        BookApiClient.BookResponse response = fetchWithRetry(context, token, apiVersion, resource, 0);
        InputStream stream = response.getStream();
        return Objects.requireNonNull(stream);
    }

    @Override
    public ReflectFile downloadBook(Context context, String token, boolean apiVersion, boolean resource, Cancellable cancellable)
            throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException,
                   StorageException, StorageAccessException {
        BookApiClient.BookResponse response = fetchWithRetry(context, token, apiVersion, resource, 0);
        // The declared length is only used for the free-space check before copying.
        int contentLength = response.getContentLength();
        InputStream stream = response.getStream();
        Objects.requireNonNull(stream);
        return storeBook(context, token, cancellable, contentLength, stream);
    }

    @Override
    public ReflectFile downloadBookDefault(Context context, String token, Cancellable cancellable)
            throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException,
                   StorageException, StorageAccessException {
        // Both flags are fixed to false; the rest of the path is the same as downloadBook.
        return downloadBook(context, token, false, false, cancellable);
    }

    /**
     * retryCount starts at 0 and grows by one per re-authorized attempt; canRetry in the base
     * class decides from the status and this count, so that rule bounds the recursion.
     */
    private BookApiClient.BookResponse fetchWithRetry(Context context, String token, boolean apiVersion, boolean resource, int retryCount)
            throws AuthException, HttpStatusException, AssetNotFoundException {
        // Without a network no request is made and AssetNotFoundException is thrown.
        boolean connected = NetworkUtils.isNetworkAvailable(context);
        if (!connected) {
            throw new AssetNotFoundException();
        }
        if (ErrorReportUploader.enabled) {
            ErrorReportUploader.send(context);
        }
        String deviceUuid = AppInitializer.getDeviceUuid(context);
        String versionName = ThemeUtils.getVersionName(context);
        // The token is read from TokenStore on every call, so a recursive retry reads it again
        // instead of reusing this value.
        String accessToken = new TokenStore(context)
                .getToken()
                .getAccessToken();

        BookApiClient.BookRequest request = new BookApiClient.BookRequest(
                apiVersion,
                resource,
                deviceUuid,
                versionName,
                accessToken,
                token
        );

        BookApiClient.BookResponse response = client.fetch(request);

        // If canRetry accepts and resolveAuthorization returns a token, the whole request is
        // rebuilt and re-sent, e.g. a first attempt at retryCount 0 becomes a second at 1; a null
        // token falls through to the status check.
        boolean shouldRetry = canRetry(response.getStatusCode(), retryCount);
        if (shouldRetry) {
            AccessToken newToken = resolveAuthorization(context, accessToken);
            if (newToken != null) {
                return fetchWithRetry(context, token, apiVersion, resource, retryCount + 1);
            }
        }
        int status = response.getStatusCode();
        // Every status other than 200, including one that could not be retried, ends here with the
        // code attached.
        if (status != 200) {
            throw new HttpStatusException(response.getStatusCode());
        }
        InputStream stream = response.getStream();
        // A 200 reply without a body is reported as an HttpStatusException wrapping an
        // IOException.
        if (stream == null) {
            throw new HttpStatusException(new IOException());
        }
        return response;
    }

    private ReflectFile storeBook(Context context, String token, Cancellable cancellable, int contentLength, InputStream stream)
            throws FileStorageException, StorageException, StorageAccessException {
        FontStorageType storageType = FontStorageType.SYSTEM_STORAGE;
        // Space is checked against system storage only. On failure the stream is closed, with
        // close errors ignored, so the connection is released before StorageAccessException is
        // thrown.
        boolean hasSpace = SdCardUtil.hasSpaceOnStorage(contentLength, storageType, context);
        if (!hasSpace) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            throw new StorageAccessException(storageType);
        }
        String prefixedName = DrmUnitUtils.prefixedUnitName(token);
        ReflectFile dir = ReflectFile.fromFile(context.getFilesDir());
        // Writing to an underscore-prefixed name keeps a partial download from ever occupying the
        // final name.
        ReflectFile tempFile = new ReflectFile(dir, "_" + prefixedName);
        try {
            // Any leftover temp file is removed first, and the non-append stream also starts the
            // file empty.
            FileUtil.deleteRecursively(tempFile);
            File outputFile = tempFile.toFile();
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile, false);
            OutputStream out = fileOutputStream;
            // The copy honours cancellation; any IOException from delete, open or copy becomes
            // StorageException.
            StreamCopier.copyStream(stream, out, cancellable);
        } catch (IOException ex) {
            throw new StorageException(ex);
        }
        // The unit has to be opened from the completed temp file to read its version number, which
        // selects the destination directory, so this must follow the copy.
        ReflectFile unitDir = DrmUnitUtils.getUnitDirectory(context,
                DrmUnitUtils.openDrmUnit(context, tempFile.getPath(), token).getVersionInfo().getNumber());
        ReflectFile targetFile = new ReflectFile(unitDir, prefixedName);
        // An existing target is removed so the rename can take its place.
        FileUtil.deleteRecursively(targetFile);
        boolean success = tempFile.renameTo(targetFile);
        if (success) {
            return targetFile;
        }
        // When the rename fails, the temp file is deleted and a StorageException is thrown.
        FileUtil.deleteRecursively(tempFile);
        throw new StorageException(new IOException());
    }
}
