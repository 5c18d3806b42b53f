/*
 * Keeps one shared LRU map from page-number strings to Bitmaps, created on first use. Writes and
 * reads go through getCache, which builds the map under a class lock. remove, hasCachedBitmap and
 * clear only touch a map that already exists and do nothing when none is there. clear empties the
 * map and drops it, so the next put or get builds a fresh one.
 */
package jp.galnorex.kreader.android.epub.support;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Static LRU cache of page bitmaps, keyed by page number.
 */
public abstract class BitmapCache {

    /**
     * Null until the first getCache call, and null again after clear.
     */
    private static LruCache<String, Bitmap> cache;

    public static void remove(String pageNo) {
        if (cache == null) return;
        cache.remove(pageNo);
    }

    public static boolean hasCachedBitmap(String pageNo) {
        if (cache == null) {
            return false;
        }
        // Checks a snapshot copy instead of calling get, so the check does not mark the entry as
        // recently used.
        return cache.snapshot().containsKey(pageNo);
    }

    public static Bitmap getBitmap(String pageNo) {
        // Creates the cache if needed; a page that is not held gives null.
        return getCache().get(pageNo);
    }

    private static LruCache<String, Bitmap> getCache() {
        synchronized (BitmapCache.class) {
            if (cache == null) {
                // Each entry counts as size 1, so capacity 4 means four bitmaps. With pages 1 to 4
                // stored and none read since, putting page 5 evicts page 1.
                cache = new LruCache<String, Bitmap>(4) {

                    @Override
                    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        // Evicted bitmaps are left as they are
                    }

                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        // The LruCache default sizeOf returns 1, so the limit counts entries, not
                        // bytes.
                        return super.sizeOf(key, value);
                    }
                };
            }
            return cache;
        }
    }

    /**
     * Stores a bitmap in the cache.
     *
     * @param pageNo page number
     * @param bitmap bitmap to be saved
     */
    public static void putBitmap(String pageNo, Bitmap bitmap) {
        getCache().put(pageNo, bitmap);
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s save  pageNo: %s", BitmapCache.class.getSimpleName(), getCache().snapshot().keySet()));
        }
    }

    public static void clear() {
        if (cache == null) {
            return;
        }
        // evictAll calls entryRemoved for each entry, which does nothing here.
        cache.evictAll();
        cache = null;
    }

}
