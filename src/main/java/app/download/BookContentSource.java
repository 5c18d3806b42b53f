/*
 * Contract for getting book content from the server by token, either as an open stream or as a
 * file saved in app storage. Network, authorization, HTTP and storage failures are reported
 * through the checked exceptions declared here.
 */
package app.download;

import android.content.Context;

import java.io.InputStream;

import app.crypto.Cancellable;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.FileStorageException;
import app.exceptions.HttpStatusException;
import app.exceptions.StorageAccessException;
import app.exceptions.StorageException;
import app.valvizo.ReflectFile;

public interface BookContentSource {

    /**
     * Returns the response body unread; closing it is the caller's job.
     */
    InputStream openStream(Context context, String token, boolean apiVersion, boolean resource)
            throws AuthException, HttpStatusException, AssetNotFoundException;

    ReflectFile downloadBook(Context context, String token, boolean apiVersion, boolean resource, Cancellable cancellable)
            throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException,
                   StorageException, StorageAccessException;

    /**
     * BookContentDownloader passes this identifier to downloadBook as the token, with both flags
     * false.
     */
    ReflectFile downloadBookDefault(Context context, String seriesId, Cancellable cancellable)
            throws AuthException, FileStorageException, HttpStatusException, AssetNotFoundException,
                   StorageException, StorageAccessException;
}
