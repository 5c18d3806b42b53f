/*
 * Serves decrypted book files from a directory on disk, and starts a download when a requested
 * file is not there. open resolves a relative path under basePath. An existing file is decrypted
 * into a one-entry in-memory cache: configuration_pack.json uses the SHA-512 hash of the partial
 * key and has its parsed JSON handed to ComicViewerActivity, while every other file uses the raw
 * partial key. A failed decryption deletes the file on disk and rethrows. A missing file starts
 * ContentDownloader; its callbacks update or warn a PageViewActivity context, and open then throws
 * IOException.
 */
package jp.galnorex.kreader.android.epub.viewer.comicviewer;

import app.net.EpubException;
import app.valvizo.ReflectFile;
import app.license.NamedNumber;
import sync.ContentDownloader;

import epub.PackBook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.galnorex.kreader.android.epub.support.CryptoHelper;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;

import util001.framework.init.AppStrings;

public class ComicContentSource extends PackBook {
    /**
     * Label of the constructor's key; its bytes, raw or SHA-512 hashed, are the per-file
     * decryption key.
     */
    private final String partialKey;
    /**
     * The directory with AppStrings.DIRECTORY_SEPARATOR appended, so open can concatenate a
     * relative path such as "img/p1.jpg" directly.
     */
    private final String basePath;
    /**
     * Non-null while a maintenance or failure dialog is in place, which stops the download
     * callbacks from stacking a second one; only the maintenance dialog's negative button sets it
     * back to null.
     */
    private AlertDialog.Builder errorDialogBuilder;
    /**
     * Derived once from the key's number and passed to every decryption, whichever per-file key is
     * used.
     */
    private final byte[] commonKey;
    private final Context context;
    /**
     * This is a one-entry cache holding only the last decrypted path. It is read and written
     * inside synchronized(this) in open.
     */
    private byte[] cachedBytes;
    /**
     * Full path of the bytes in cachedBytes, or null when nothing is cached; a hit needs an exact
     * string match.
     */
    private String cachedPath;
    private final String contentId;

    ComicContentSource(Context context, String filePath, String contentId, NamedNumber partialObfuscationKey) {
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s コンストラクタ  filePath=%s", getClass().getSimpleName(), filePath));
        }

        this.context = context;
        this.basePath = filePath + AppStrings.DIRECTORY_SEPARATOR;

        this.contentId = contentId;
        this.partialKey = partialObfuscationKey.getLabel();
        this.commonKey = CryptoHelper.digestWithSalt(partialObfuscationKey.getNumber());
    }

    /**
     * Copies the decrypted buffer out as an array and pairs it with its path.
     */
    private void cacheContent(String path, ByteArrayOutputStream data) {
        this.cachedPath = path;
        this.cachedBytes = data.toByteArray();
    }

    /**
     * Reuses cachedBytes when path is already cached. Otherwise it clears the cache before
     * decrypting, so a throwing decryption leaves no stale bytes paired with the old path.
     */
    private void cacheWithPartialKey(String path) throws IOException {
        if (path.equals(cachedPath)) {
            return;
        }

        clearCache();
        ByteArrayOutputStream data = CryptoHelper.decryptFileContent(path, contentId, partialKey.getBytes(), commonKey);
        cacheContent(path, data);
    }

    /**
     * Same as cacheWithPartialKey, but the key is the 64-byte SHA-512 digest of the partial key; a
     * hit is decided by path alone, not by which key produced the bytes.
     */
    private void cacheWithHashedKey(String path) throws IOException {
        if (path.equals(cachedPath)) {
            return;
        }

        clearCache();
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512");
            byte[] hashedKey = digest.digest(partialKey.getBytes());
            ByteArrayOutputStream data = CryptoHelper.decryptFileContent(path, contentId, hashedKey, commonKey);
            cacheContent(path, data);
        } catch (java.security.NoSuchAlgorithmException e) {
            // A missing SHA-512 provider is rethrown unchecked, since this method only declares
            // IOException.
            throw new RuntimeException(e);
        }
    }

    private void clearCache() {
        this.cachedBytes = null;
        this.cachedPath = null;
    }

    @Override
    public InputStream open(String filePath) throws IOException {
        ReflectFile file = new ReflectFile(basePath + filePath);

        // Only an existing regular file is decrypted here; anything else falls through to the
        // download branch.
        if(file.exists() && file.isFile()) {
            // The lock covers both filling the cache and wrapping cachedBytes in the returned
            // stream, so a concurrent open cannot swap the array in between.
            synchronized (this) {
                try {
                    // Only names ending in configuration_pack.json take the hashed-key route, and
                    // their JSON also updates the viewer's book configuration.
                    if (filePath.endsWith("configuration_pack.json")) {
                        cacheWithHashedKey(basePath + filePath);
                        InputStream stream = new ByteArrayInputStream(cachedBytes);
                        try {
                            // Parses from its own stream over the array, so the stream returned
                            // below still starts at byte 0.
                            ComicViewerActivity.setBookConfig(JsonUtils.readJsonObject(stream));
                        } catch (EpubException ex) {
                        }
                    } else {
                        cacheWithPartialKey(basePath + filePath);
                    }
                } catch (IOException ex) {
                    KReaderLog.error(ex.getMessage());
                    // Deleting the undecryptable local copy makes a later open of the same path go
                    // to the download branch.
                    ReflectFile deadFile = new ReflectFile(basePath + filePath);
                    if (deadFile.exists()) {
                        FileUtil.deleteFile(deadFile);
                    }
                    throw ex;
                }
                // A repeat open of the same path skips decryption and returns a fresh stream over
                // the same cached array.
                return new ByteArrayInputStream(cachedBytes);
            }
        }
        synchronized (this) {
            // Downloads into the same local path open checks, so a later open of filePath can find
            // the file.
            ContentDownloader.download(basePath + filePath, filePath, context, false, new ContentDownloader.DownloadCallback() {
                @Override
                public void onError(String what, String message) {
                    if (KReaderLog.enabled) {
                        KReaderLog.error("content download failed :" + message);
                    }
                }

                @Override
                public void onFinished(String s, String path) {
                    if (KReaderLog.enabled) {
                        KReaderLog.warn("content download finished :" + path);
                    }

                    // Each UI callback acts only when the context is a PageViewActivity that is
                    // not finishing.
                    if (!(context instanceof PageViewActivity)) {
                        return;
                    }

                    PageViewActivity activity = (PageViewActivity) context;
                    if (activity.isFinishing()) {
                        return;
                    }

                    // Passes the downloaded path to the book page view.
                    activity.getBookPageView().onContentDownloaded(path);
                }

                @Override
                public void onMaintenance() {
                    if (!(context instanceof PageViewActivity)) {
                        return;
                    }
                    PageViewActivity activity = (PageViewActivity) context;
                    if (activity.isFinishing()) {
                        return;
                    } else if (errorDialogBuilder != null) {
                        return;
                    }

                    // Not cancelable, so a button must be pressed: positive finishes the activity,
                    // negative clears errorDialogBuilder so a later callback can show a dialog
                    // again.
                    errorDialogBuilder = new AlertDialog.Builder(activity);
                    errorDialogBuilder.setMessage(2131756415);
                    errorDialogBuilder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    errorDialogBuilder.setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorDialogBuilder = null;
                        }
                    });
                    errorDialogBuilder.setCancelable(false);
                    errorDialogBuilder.show();

                }

                public void onFailure() {
                    if (!(context instanceof PageViewActivity)) {
                        return;
                    }
                    PageViewActivity activity = (PageViewActivity) context;
                    if (activity.isFinishing()) {
                        return;
                    } else if (errorDialogBuilder != null) {
                        return;
                    }

                    // Its negative button has no listener, so errorDialogBuilder stays set and no
                    // further maintenance or failure dialog is shown for this source.
                    errorDialogBuilder = new AlertDialog.Builder(activity);
                    errorDialogBuilder.setMessage(2131756414);
                    errorDialogBuilder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    errorDialogBuilder.setNegativeButton(2131755423, null);
                    errorDialogBuilder.setCancelable(false);
                    errorDialogBuilder.show();
                }


            });
        }
        // The content is not available locally yet; its download has just been started
        throw new IOException();
    }

    @Override
    public void close() throws IOException {
        super.close();
    }
}
