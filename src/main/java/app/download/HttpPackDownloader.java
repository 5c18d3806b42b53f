/*
 * Downloads a book's configuration pack over HTTP and writes it to internal storage. download
 * calls requestPack, which needs a network connection and asks SignedUrlService for the pack using
 * the book's signed policy, signature and key-pair id. It then hands the response body and content
 * length to savePack. savePack checks free space, recreates an empty per-book directory and
 * streams the body into configuration_pack.json, returning that file.
 */
package app.download;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Objects;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;

import util001.framework.init.AppStrings;

import app.galnorex.api.SignedUrlService;
import app.books.api.BookConfig;
import app.crypto.StreamCopier;
import app.valvizo.ReflectFile;

import app.exceptions.AssetNotFoundException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;

public class HttpPackDownloader implements PackDownloader {

    private final SignedUrlService api;

    public HttpPackDownloader(SignedUrlService api) {
        this.api = api;
    }

    private SignedUrlService.DownloadResponse requestPack(Context ctx, BookConfig config)
            throws HttpStatusException, AssetNotFoundException {
        // Being offline is reported as AssetNotFoundException, before any request is built.
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            throw new AssetNotFoundException();
        }

        SignedUrlService.DownloadRequest request = new SignedUrlService.DownloadRequest(
                config.getBaseUrl(),
                config.getConfigurationFilePath(),
                AppInitializer.getDeviceUuid(ctx),
                config.getSignedInfo().getPolicy(),
                config.getSignedInfo().getSignature(),
                config.getSignedInfo().getKeyPairId()
        );

        SignedUrlService.DownloadResponse response = api.requestSignedUrl(request);

        // Only status 200 with a non-null body passes; a 200 without a body is thrown wrapping an
        // IOException, and any other code, such as 403, is thrown carrying that code.
        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                InputStream body = response.getContent();
                if (body != null) break;
                throw new HttpStatusException(new IOException());
            default:
                throw new HttpStatusException(response.getStatusCode());
        }
        return response;
    }

    private ReflectFile savePack(Context ctx, String bookId, long length, InputStream body)
            throws StorageException, StorageAccessException {
        // Free space is always checked against system storage, whatever the book's configuration.
        FontStorageType storage = FontStorageType.SYSTEM_STORAGE;
        if (!SdCardUtil.hasSpaceOnStorage(length, storage, ctx)) {
            // The body is closed here because the exception below ends the call and the stream is
            // never handed back.
            try {
                body.close();
            } catch (IOException ignored) {
            }
            throw new StorageAccessException(storage);
        }

        // The book id appears twice in the path, joined by AppStrings separator and suffix, so
        // each book gets its own directory under the app's files directory.
        ReflectFile previousDir =
                new ReflectFile(
                        ReflectFile.fromFile(ctx.getFilesDir()),
                        "/previous/book_" + bookId + AppStrings.PART_SEPARATOR + "book_" + bookId + AppStrings.PART_SUFFIX
                );
        ReflectFile packFile = new ReflectFile(previousDir, "configuration_pack.json");

        // Deleting first removes any earlier pack for this book before the new one is written; the
        // directory is then recreated, and a failed mkdirs aborts with its path.
        FileUtil.deleteRecursively(previousDir);
        if (!previousDir.exists() && !previousDir.mkdirs()) {
            throw new StorageException(previousDir.getAbsolutePath());
        }

        // On each storage failure the partly written file is deleted so no truncated pack is left
        // behind.
        try {
            StreamCopier.copyStream(body, new FileOutputStream(packFile.toFile()), null);
        } catch (FileStorageException fse) {
            FileUtil.deleteFile(packFile);
            throw new StorageException(fse);
        } catch (StorageException se) {
            FileUtil.deleteFile(packFile);
            throw se;
        } catch (FileNotFoundException fnfe) {
            FileUtil.deleteFile(packFile);
            throw new StorageException(fnfe);
        }
        return packFile;
    }

    @Override
    public ReflectFile download(Context ctx, String bookId, BookConfig config)
            throws HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException {
        SignedUrlService.DownloadResponse response = requestPack(ctx, config);
        long len = response.getContentLength();
        // requestPack has already rejected a null body; this check covers the body read again from
        // the response.
        InputStream body = Objects.requireNonNull(response.getContent());
        return savePack(ctx, bookId, len, body);
    }
}
