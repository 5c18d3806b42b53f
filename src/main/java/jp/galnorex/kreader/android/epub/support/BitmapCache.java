package jp.galnorex.kreader.android.epub.support;

import android.graphics.Bitmap;

import t.e_2;

/**
 * Static LRU cache of page bitmaps, keyed by page number.
 */
public abstract class BitmapCache {

    private static e_2<String, Bitmap> cache;

    /**
     * Does not create the cache, so it does nothing before the first get or put, or after clear.
     */
    public static void remove(String pageNo) {
        if (cache == null) return;
        cache.f(pageNo);
    }

    public static boolean hasCachedBitmap(String pageNo) {
        if (cache == null) {
            return false;
        }
        return cache.i().containsKey(pageNo);
    }

    public static Bitmap getBitmap(String pageNo) {
        return getCache().d(pageNo);
    }

    private static e_2<String, Bitmap> getCache() {
        // Locks on the class so that concurrent first calls build a single instance.
        synchronized (BitmapCache.class) {
            if (cache == null) {
                cache = new e_2<String, Bitmap>(4) {

                    @Override
                    protected void b(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        // Evicted bitmaps are left as they are
                    }

                    @Override
                    protected int h(String key, Bitmap value) {
                        return super.h(key, value);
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
        getCache().e(pageNo, bitmap);
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s save  pageNo: %s", BitmapCache.class.getSimpleName(), getCache().i().keySet()));
        }
    }

    public static void clear() {
        if (cache == null) {
            return;
        }
        cache.c();
        // Dropping the reference makes the next get or put build a new, empty instance.
        cache = null;
    }

}
