/*
 * Contract for fetching a book's configuration by book id and DRM flag.
 */
package app.download;

import android.content.Context;

import app.books.api.BookConfig;
import app.exceptions.AssetNotFoundException;
import app.exceptions.HttpStatusException;

public interface KeyFetcher {
    BookConfig fetch(Context context, String bookId, boolean drmFlag) throws HttpStatusException, AssetNotFoundException;
}
