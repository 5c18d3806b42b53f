package app.download;

import android.content.Context;

import app.crypto.Cancellable;
import app.error.AssetNotFoundException;
import app.error.AuthException;
import app.error.ContentException;
import app.error.FileStorageException;
import app.error.HttpStatusException;
import app.error.StorageAccessException;
import app.error.StorageException;
import app.valvizo.ReflectFile;

/**
 * Downloads a named file into device storage and returns the local file it was written to.
 */
public interface BookFileSource {

    /**
     * fileName names the remote file and also builds the local name and keys progress reporting.
     */
    ReflectFile downloadFile(Context context, String fileName, Cancellable cancellable)
            throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException,
                   StorageException, StorageAccessException, ContentException;
}
