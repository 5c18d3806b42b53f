/*
 * Downloads a file by source path into the fonts directory under the given name. saveFile calls
 * requestFile, which needs the network and accepts only status 200 with a stream, then writeFile,
 * which checks system storage space, records progress under the file name and copies the stream.
 * The copy runs an MD5 check for every file except "font_info.json". Every failure during the copy
 * deletes the target before throwing.
 */
package app.download;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import app.galnorex.api.FileDownloadService;
import app.crypto.Cancellable;
import app.crypto.DigestVerifier;
import app.crypto.StreamCopier;
import app.exceptions.AssetException;
import app.exceptions.AssetNotFoundException;
import app.exceptions.ContentException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.ParseException2;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import app.valvizo.ReflectFile;

import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;

public class FileDownloader implements FileSaver {
    private final FileDownloadService client;

    public FileDownloader(FileDownloadService client) {
        this.client = client;
    }

    @Override
    public void saveFile(Context ctx, String src, String dest, Cancellable cancel) throws FileStorageException, HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException, ContentException {
        FileDownloadService.Response response = requestFile(ctx, src);
        long length = (long) response.getContentLength();
        InputStream stream = Objects.requireNonNull(response.getStream());
        writeFile(ctx, length, stream, dest, cancel);
    }

    /**
     * No token or retry step is involved; the request carries only the target path.
     */
    FileDownloadService.Response requestFile(Context ctx, String target) throws HttpStatusException, AssetNotFoundException {
        if (!NetworkUtils.isNetworkAvailable(ctx)) throw new AssetNotFoundException();
        FileDownloadService.Request request = new FileDownloadService.Request(target);
        FileDownloadService.Response response = this.client.fetch(request);
        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            InputStream stream = response.getStream();
            if (stream == null) {
                throw new HttpStatusException(new IOException());
            }
        } else {
            throw new HttpStatusException(response.getStatusCode());
        }
        return response;
    }

    private void writeFile(Context ctx, long length, InputStream source, String fileName, Cancellable cancel) throws FileStorageException, StorageException, StorageAccessException, ContentException {
        if (!SdCardUtil.hasSpaceOnStorage(length, FontStorageType.SYSTEM_STORAGE, ctx)) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            throw new StorageAccessException(FontStorageType.SYSTEM_STORAGE);
        }

        // The destination is the fonts directory, whatever storage the caller intends, while space
        // is checked on system storage.
        ReflectFile fontsDir = FontInstaller.getFontsFile(ctx);
        ReflectFile target = new ReflectFile(fontsDir, fileName);

        BookDownloadManager.setProgress(fileName, 0);
        BookDownloadManager.setMaxProgress(fileName, (int) length);

        FileProgressListener progressListener = new FileProgressListener(fileName);
        // "font_info.json" is copied with a null verifier, so no digest check runs for it.
        boolean skipVerification = fileName.equals("font_info.json");
        DigestVerifier.Md5Verifier verifier = skipVerification ? null : new DigestVerifier.Md5Verifier();

        // A ParseException2 removes the written file and fails the save.
        try {
            // Anything already at the target path is cleared before the new copy begins.
            FileUtil.deleteRecursively(target);
            StreamCopier.copyStreamWithListeners(source, new FileOutputStream(target.toFile(), false), progressListener, verifier, null, cancel);
        } catch (ParseException2 e) {
            FileUtil.deleteRecursively(target);
            throw new StorageException(new IOException(e));
        } catch (IOException exc) {
            FileUtil.deleteRecursively(target);
            throw new StorageException(exc);
        } catch (AssetException ex) {
            FileUtil.deleteRecursively(target);
            throw ex;
        }
    }

    private static void setProgress(String id, int value) {
        BookDownloadManager.setProgress(id, value);
    }

    /**
     * Public static bridge for FileProgressListener; unlike the book path it only sets progress
     * and never hides it.
     */
    public static void updateProgress(String id, int value) {
        setProgress(id, value);
    }
}
