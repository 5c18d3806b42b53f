/*
 * Contract for turning a book entry and its license content into a stored file, as
 * BookFileDownloader does by requesting the book and writing its stream to storage, with network,
 * auth, storage and parse failures raised as checked exceptions.
 */
package app.download;

import app.sync.BookEntry;

import android.content.Context;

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

public interface BookDownloader {
    ReflectFile download(Context ctx, BookEntry entry, EpubContent content) throws AuthException, FileStorageException, ParseException2, HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException, ContentException;
}
