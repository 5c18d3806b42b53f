/*
 * Contract for fetching a file from a source path and saving it under a destination name, checking
 * cancellation during the copy; FileDownloader implements it for the fonts directory.
 */
package app.download;

import android.content.Context;

import app.crypto.Cancellable;
import app.exceptions.AssetNotFoundException;
import app.exceptions.ContentException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;

public interface FileSaver {
    void saveFile(Context ctx, String src, String dest, Cancellable cancel) throws FileStorageException, HttpStatusException, AssetNotFoundException, StorageException, StorageAccessException, ContentException;
}
