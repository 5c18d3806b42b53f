package image.memorycache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps bitmaps by key up to a total size given in kilobytes; the least recently used go first.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return Math.max(1, bitmap.getByteCount() / 1024);
    }
}
