package com.talbeza.bookreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.util3.AppLogger;
import epub.EpubPublication;

/**
 * Serves the files of an open EPUB (its OCF container) as content URIs, so that the media player
 * can read a book's video. The authority is the package name followed by ".ocf".
 */
public class OcfContentProvider extends ContentProvider {

    /**
     * Maps each key handed out by register to its publication; it is static so the system-created
     * provider instance sees what register put in.
     */
    private static final Map<String, EpubPublication> publications = new HashMap<String, EpubPublication>();

    /**
     * Turns a path inside the book into the content URI that this provider serves it under.
     */
    public interface UriRewriter {
        URI rewrite(URI uri);
    }

    private static final class KeyedRewriter implements UriRewriter {
        private final String base;
        private final String key;

        private KeyedRewriter(String packageName, String key) {
            this.base = "content://" + packageName + ".ocf/" + key;
            this.key = key;
        }

        @Override
        public URI rewrite(URI uri) {
            // Absolute URIs (http, content ...) are left as they are.
            if (uri.isAbsolute()) {
                return uri;
            }
            // Normalizing drops "." and ".." segments, and a slash is added when missing, so
            // "text/v.mp4" becomes base + "/text/v.mp4".
            String path = uri.normalize().getPath();
            return URI.create(base + (path.startsWith("/") ? path : "/" + path));
        }
    }

    public static UriRewriter register(String packageName, EpubPublication publication) {
        // A random key per registration keeps two open books apart in the map.
        String key = UUID.randomUUID().toString();
        synchronized (publications) {
            publications.put(key, publication);
        }
        return new KeyedRewriter(packageName, key);
    }

    public static void unregister(String packageName, UriRewriter rewriter) {
        synchronized (publications) {
            // The cast means only rewriters returned by register can be passed here.
            publications.remove(((KeyedRewriter) rewriter).key);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        EpubPublication publication;
        synchronized (publications) {
            // The first path segment is the key written by KeyedRewriter.
            publication = publications.get(uri.getPathSegments().get(0));
        }
        if (publication == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Skips the leading slash, the key and the slash after it: for "/abc/text/v.mp4", "abc"
        // has length 3, so substring(5) gives "text/v.mp4".
        String path = uri.getPath().substring(uri.getPathSegments().get(0).length() + 2);
        final InputStream input;
        final ParcelFileDescriptor[] pipe;
        try {
            input = publication.open(path);
            // pipe[0] is the read end returned to the caller and pipe[1] the write end filled by
            // the thread below.
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new FileNotFoundException(path);
        }
        // Closing this stream also closes the write end, so the reader sees end of stream once
        // copying stops.
        final OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
        // Copying runs on its own thread so openFile can return the read end at once while the
        // entry is still being written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    AppLogger.logException(e);
                } finally {
                    try {
                        input.close();
                        output.close();
                    } catch (IOException e) {
                        AppLogger.logException(e);
                    }
                }
            }
        }).start();
        return pipe[0];
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; publications arrive through register.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
