/*
 * Declares fetching one book's pack as described by its BookConfig and returning the saved file,
 * with network, status and storage failures as checked exceptions.
 */
package app.download;

import android.content.Context;

import app.books.api.BookConfig;
import app.valvizo.ReflectFile;

import app.exceptions.AssetNotFoundException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;

public interface PackDownloader {
    ReflectFile download(Context ctx, String bookId, BookConfig config)
            throws HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException;
}
