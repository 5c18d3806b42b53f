package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the store's images (covers, shelf designs) from their URL on background threads, keeps
 * each as its cache mode says (BookImageCache's files, memory or thumbnail table), and hands the
 * bitmap, transformed when a transform is given, to the callback on the main thread.
 */
public abstract class ImageLoader {

    /** Whether images are fetched at all. */
    public static boolean enabled = true;

    public interface LoadCallback {
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    /**
     * A change made to a loaded bitmap; the description tells transformed copies apart in the
     * memory cache.
     */
    public interface ImageCallback {
        Bitmap transform(Bitmap bitmap);

        String getDescription();
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * key is the book's known content id (for ADD_DATABASE, "id" + ID_SEPARATOR + login state).
     * The callback is not called when the image cannot be had.
     */
    public static void requestImage(final String key, final String url, final LoadCallback callback,
                                    final ImageCallback transform, final Context context, final CacheMode mode,
                                    final boolean deleteCache, Rect targetRect, boolean isThumbnail, boolean debug) {
        if (!enabled || url == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (deleteCache) {
                    BookImageCache.deleteExpiredFile(key, url, context, true);
                }
                Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                switch (mode) {
                    case PERMANENT:
                        BookImageCache.saveBitmapToFile(bitmap, context, key, url);
                        break;
                    case ADD_DATABASE:
                        BookImageCache.putToDatabase(bitmap, key);
                        break;
                    case CACHE:
                        BookImageCache.saveToCache(bitmap, context, url);
                        break;
                    default:
                        break;
                }
                if (callback == null) {
                    return;
                }
                final Bitmap result = BookImageCache.applyTransform(bitmap, transform);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapLoaded(url, result);
                    }
                });
            }
        });
    }

    /**
     * Fetches the images of the given keys (urls maps each key to its URL) into the cache,
     * without a callback.
     */
    public static void requestImages(Set keys, Map urls, Context context, CacheMode mode, Rect targetRect, boolean debug) {
        for (Object key : keys) {
            requestImage((String) key, (String) urls.get(key), null, null, context, mode, false, targetRect, false, debug);
        }
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            KReaderLog.error("failed to load image " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
