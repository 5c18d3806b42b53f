/*
 * Downloads a content pack through one of two services and stores it under a random UUID name.
 * fetchPack uses the volume service and fetchPackAlternate the item-detail service; each request
 * helper retries after re-authorization and accepts only status 200 with a stream. storeContent
 * then writes the stream to a temporary "_" + uuid file in system storage, checks space on the
 * chosen storage, and hands the file to moveOrCopy, which renames it within system storage or
 * copies it elsewhere. The temporary file is deleted whether that step succeeds or fails.
 */
package app.download;

import android.content.Context;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.galnorex.api.ItemDetailService;
import app.galnorex.api.VolumeService;
import app.crypto.Cancellable;
import app.crypto.StreamCopier;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import app.valvizo.ReflectFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

import static jp.galnorex.kreader.android.epub.support.FontStorageType.SYSTEM_STORAGE;

public class EncryptedDownloader extends BaseAuthorizer implements PackFetcher {
    private final VolumeService primaryClient;
    private final ItemDetailService secondaryClient;
    /**
     * Location under the chosen storage for finished files; it is read on each storeContent call,
     * so a change affects later downloads.
     */
    public static String metaDataPath = "/META-DATA";

    public EncryptedDownloader(VolumeService volume, ItemDetailService item) {
        primaryClient = volume;
        secondaryClient = item;
    }

    /**
     * Attempt counting starts at 0; the stream is known non-null because requestFile only returns
     * 200 responses with a stream.
     */
    @Override
    public ReflectFile fetchPack(Context context, String bookId, boolean drmFlag, FontStorageType storageMode, Cancellable cancelCheck) throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException {
        VolumeService.Response response = requestFile(context, bookId, drmFlag, 0);
        // A fresh random UUID per call names both the temporary and the final file, so parallel
        // downloads do not share a path.
        String uuid = UUID.randomUUID().toString();
        int contentLength = response.getContentLength();
        InputStream stream = Objects.requireNonNull(response.getStream());
        return storeContent(context, storageMode, uuid, contentLength, stream, cancelCheck);
    }

    @Override
    public ReflectFile fetchPackAlternate(Context context, String bookId, boolean drmFlag, FontStorageType storageMode, Cancellable cancelCheck) throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException {
        ItemDetailService.Response response = requestBook(context, bookId, drmFlag, 0);
        String uuid = UUID.randomUUID().toString();
        int contentLength = response.getContentLength();
        InputStream stream = Objects.requireNonNull(response.getStream());
        return storeContent(context, storageMode, uuid, contentLength, stream, cancelCheck);
    }

    /**
     * Throws AssetNotFoundException without a request when the network is down; otherwise sends
     * the DRM flag, device UUID, version name, token and book id.
     */
    private VolumeService.Response requestFile(Context context, String bookId, boolean drmFlag, int attempt) throws AuthException, HttpStatusException, AssetNotFoundException {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            throw new AssetNotFoundException();
        }
        TokenStore tokenStore = new TokenStore(context);
        String accessToken = tokenStore.getToken().getAccessToken();
        String uuid = AppInitializer.getDeviceUuid(context);
        String versionName = ThemeUtils.getVersionName(context);
        VolumeService.Request request = new VolumeService.Request(drmFlag, uuid, versionName, accessToken, bookId);
        VolumeService.Response response = primaryClient.fetch(request);
        // When canRetry accepts the status and attempt, a non-null token from resolveAuthorization
        // makes a recursive call with attempt + 1 that re-reads the stored token; otherwise the
        // response goes on to the status check.
        if (canRetry(response.getStatusCode(), attempt)) {
            AccessToken newToken = resolveAuthorization(context, accessToken);
            if (newToken != null) {
                return requestFile(context, bookId, drmFlag, attempt + 1);
            }
        }
        // Non-200 becomes HttpStatusException with the code; 200 without a stream becomes
        // HttpStatusException wrapping an IOException.
        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            InputStream stream = response.getStream();
            if (stream == null) {
                throw new HttpStatusException(new IOException());
            }
            return response;
        }
        throw new HttpStatusException(response.getStatusCode());
    }

    /**
     * Same flow as requestFile, but against the item-detail service.
     */
    private ItemDetailService.Response requestBook(Context context, String bookId, boolean drmFlag, int attempt) throws AuthException, HttpStatusException, AssetNotFoundException {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            throw new AssetNotFoundException();
        }
        TokenStore tokenStore = new TokenStore(context);
        String accessToken = tokenStore.getToken().getAccessToken();
        String versionName = ThemeUtils.getVersionName(context);
        String uuid = AppInitializer.getDeviceUuid(context);
        ItemDetailService.Request request = new ItemDetailService.Request(drmFlag, uuid, versionName, accessToken, bookId);
        ItemDetailService.Response response = secondaryClient.fetch(request);
        if (canRetry(response.getStatusCode(), attempt)) {
            AccessToken newToken = resolveAuthorization(context, accessToken);
            if (newToken != null) {
                return requestBook(context, bookId, drmFlag, attempt + 1);
            }
        }
        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            InputStream stream = response.getStream();
            if (stream == null) {
                throw new HttpStatusException(new IOException());
            }
            return response;
        }
        throw new HttpStatusException(response.getStatusCode());
    }

    /**
     * For uuid "abc" the data is first written to "_abc" in the system storage directory, then
     * ends up as "abc" inside the META-DATA location of storageMode. Space is checked twice, once
     * for the temporary file and once for the final storage.
     */
    private ReflectFile storeContent(Context context, FontStorageType storageMode, String uuid, int contentLength, InputStream stream, Cancellable cancelCheck) throws FileStorageException, StorageException, StorageAccessException {
        ReflectFile tempFile;
        // The stream is closed before throwing so an unused response is not left open.
        if (!SdCardUtil.hasSpaceOnStorage(contentLength, SYSTEM_STORAGE, context)) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            throw new StorageAccessException(SYSTEM_STORAGE);
        }
        try {
            ReflectFile storageDir = FileUtil.getStorageDir(context, SYSTEM_STORAGE);
            tempFile = new ReflectFile(storageDir, "_" + uuid);
            // Anything already at the temporary path is removed before writing.
            FileUtil.deleteRecursively(tempFile);
            try {
                StreamCopier.copyStream(stream, new FileOutputStream(tempFile.toFile(), false), cancelCheck);
            } catch (FileStorageException | StorageException copyExc) {
                FileUtil.deleteRecursively(tempFile);
                throw copyExc;
            }
        } catch (IOException exc) {
            throw new StorageException(exc);
        }
        // Even when storageMode is system storage, a second space check runs, now with the
        // temporary copy already on disk.
        if (!SdCardUtil.hasSpaceOnStorage(contentLength, storageMode, context)) {
            FileUtil.deleteRecursively(tempFile);
            throw new StorageAccessException(storageMode);
        }
        try {
            // Any existing file at the final path is removed first, so the rename or copy writes
            // to an empty path.
            ReflectFile metaDir = FileUtil.getStorageFile(context, storageMode, metaDataPath);
            ReflectFile targetFile = new ReflectFile(metaDir, uuid);
            FileUtil.deleteRecursively(targetFile);
            boolean copy;
            // copy is true exactly when the target is not system storage.
            if (storageMode == SYSTEM_STORAGE) {
                copy = false;
            } else {
                copy = true;
            }
            moveOrCopy(tempFile, targetFile, copy);
            return targetFile;
        } catch (IOException exc) {
            throw new StorageException(exc);
        }
    }

    // Moves the temporary file into place; copies it when the target is on another storage.
    private void moveOrCopy(ReflectFile source, ReflectFile target, boolean copy) throws StorageException {
        // A false result from the copy or rename becomes an IOException, so every failure path
        // deletes the target and throws StorageException.
        try {
            boolean success;
            if (copy) {
                success = StreamCopier.copyFile(new FileInputStream(source.toFile()), new FileOutputStream(target.toFile()));
            } else {
                success = source.renameTo(target);
            }
            if (!success) {
                throw new IOException();
            }
        } catch (SecurityException | IOException exc) {
            FileUtil.deleteRecursively(target);
            throw new StorageException(exc);
        } finally {
            // The source is always deleted; after a successful rename it no longer exists at its
            // old path.
            FileUtil.deleteRecursively(source);
        }
    }
}
