/*
 * Declares two ways to obtain a book's pack file that take the same inputs and may fail with the
 * same checked exceptions for authorization, HTTP status, missing asset and storage errors.
 */
package app.download;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

import app.crypto.Cancellable;
import app.valvizo.ReflectFile;

import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;

public interface PackFetcher {
    /**
     * The force-refresh flag, storage type and Cancellable are handed to implementations; this
     * contract fixes only the parameters and failures.
     */
    ReflectFile fetchPack(Context ctx, String bookId, boolean forceRefresh,
                          FontStorageType storage, Cancellable cancel)
            throws AuthException, FileStorageException, HttpStatusException,
            AssetNotFoundException, StorageException, StorageAccessException;

    ReflectFile fetchPackAlternate(Context ctx, String bookId, boolean forceRefresh,
                                   FontStorageType storage, Cancellable cancel)
            throws AuthException, FileStorageException, HttpStatusException,
            AssetNotFoundException, StorageException, StorageAccessException;
}
