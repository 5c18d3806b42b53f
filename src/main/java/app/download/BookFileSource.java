/*
 * Contract for downloading a named file into app storage with cancellation and returning the
 * stored file. Beyond network, authorization, HTTP and storage failures, it declares
 * ContentException, which BookFileDownloader2 rethrows from its copy.
 */
package app.download;

import android.content.Context;

import app.crypto.Cancellable;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.ContentException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import app.valvizo.ReflectFile;

public interface BookFileSource {

    ReflectFile downloadFile(Context context, String fileName, Cancellable cancellable)
            throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException,
                   StorageException, StorageAccessException, ContentException;
}
