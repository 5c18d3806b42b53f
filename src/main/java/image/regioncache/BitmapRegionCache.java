/*
 * Draws a source rectangle of a keyed image into a caller-supplied bitmap, scaled to a destination
 * rectangle. decodeRegionInto chooses between two region-decoder paths and a full decode through
 * BitmapFactory. The region paths are taken only when region decoding is enabled and readImageSize
 * has already recorded a PNG or JPEG MIME type for the key. Subclasses supply the bytes through
 * openStream, which is opened again for each decode. Locks from KeyLocks keep work on one key
 * apart, and a static lock runs full decodes one at a time.
 */
package image.regioncache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import errors.MessageException;
import errors.WrapException;
import jp.welvimex.android.brdex.BitmapRegionDecoder;
import lombok.SneakyThrows;
import image.pipeline.SampleMath;
import image.pipeline.Size;
import image.memorycache.BitmapLruCache;
import app.util3.AppLogger;

public abstract class BitmapRegionCache {
    private final boolean regionDecodeEnabled;
    private final boolean memoryCacheEnabled;
    private final TypedLruCache decoderCache;
    private final BitmapLruCache bitmapCache;
    /**
     * Filled only by readImageSize; a key missing here makes hasSupportedMime false, so
     * readImageSize must run first for region decoding to be chosen.
     */
    private final Map mimeTypeByKey = new ConcurrentHashMap<>();
    /**
     * Memo of sizes per key, so the image header is read once per key per instance.
     */
    private final Map imageSizeByKey = new ConcurrentHashMap<>();

    /**
     * Static, so it is shared by every instance and full decodes across all caches run one at a
     * time.
     */
    private static final Object decodeLock = new Object();

    private static final String[] supportedMimeTypes = new String[]{"image/png", "image/jpeg"};

    public BitmapRegionCache(CacheConfig config) {
        this.regionDecodeEnabled = config.isRegionDecodeEnabled();
        this.memoryCacheEnabled = config.isMemoryCacheEnabled();
        this.decoderCache = config.getDecoderCache();
        this.bitmapCache = config.getBitmapCache();
    }

    /**
     * Region path used when isEvenlyDivisible(src, dst) is false: the bitmap returned by decoder.b
     * for src is stretched over all of dst, so the canvas does whatever scaling the sample size
     * leaves.
     */
    private void drawSubsampled(String sourceKey, Rect src, Rect dst, Bitmap bitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = SampleMath.inSampleSizeOf(src, dst);

        BitmapRegionDecoder decoder = openRegionDecoder(sourceKey);
        Bitmap sampled = decoder.b(src, options);
        checkNotNull(sourceKey, sampled);

        // The whole returned bitmap serves as the source rectangle, because it already holds only
        // the src area at reduced size.
        Rect srcScaled = new Rect(0, 0, sampled.getWidth(), sampled.getHeight());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(sampled, srcScaled, dst, new Paint());
    }

    /**
     * Region path used when isEvenlyDivisible(src, dst) is true; the options offer bitmap itself
     * as a mutable inBitmap target.
     */
    private void drawWithInBitmap(String sourceKey, Rect src, Rect dst, Bitmap bitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inBitmap = bitmap;
        options.inSampleSize = SampleMath.inSampleSizeOf(src, dst);

        BitmapRegionDecoder decoder = openRegionDecoder(sourceKey);
        Bitmap sampled = decoder.b(src, options);
        checkNotNull(sourceKey, sampled);

        // If the same object comes back, the pixels are already in place; otherwise it is drawn at
        // the origin with no scaling, and dst is not used.
        if (sampled != bitmap) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(sampled, 0, 0, new Paint());
        }
    }

    private void drawRegionFromSource(String sourceKey, Rect src, Rect dst, Bitmap bitmap) {
        // With the memory cache the whole image is held at full size and src is cut from it;
        // otherwise the subsampled image is drawn whole.
        final int sampleSize;
        Bitmap sampled = null;
        if (memoryCacheEnabled) {
            // The cached bitmap is full size, so sample size 1 is used for any decode that refills
            // the cache.
            sampled = getCachedBitmap(sourceKey);
            sampleSize = 1;
        } else {
            sampleSize = SampleMath.inSampleSizeOf(src, dst);
        }

        if (sampled == null) {
            // Reached on a cache miss or when the memory cache is off.
            sampled = decodeBitmap(sourceKey, sampleSize);
        }

        final Rect srcScaled;
        if (memoryCacheEnabled) {
            cacheBitmap(sourceKey, sampled);
            srcScaled = src;
        } else {
            // For example, a 4000x3000 image decoded at sample size 4 comes back as 1000x750, and
            // that whole bitmap is drawn into dst.
            srcScaled = new Rect(0, 0, sampled.getWidth(), sampled.getHeight());
        }

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(sampled, srcScaled, dst, new Paint());
    }

    @SneakyThrows
    private BitmapRegionDecoder openRegionDecoder(String sourceKey) {
        // Holding the key's lock across the lookup and the build means concurrent callers for one
        // key create one decoder and share it through the cache.
        synchronized (KeyLocks.lockFor(sourceKey)) {
            BitmapRegionDecoder decoder = getCachedDecoder(sourceKey);
            if (decoder != null) {
                return decoder;
            }

            // The stream is closed once the decoder has been built from it; an IOException is
            // logged and becomes MessageException 1501.
            try (InputStream stream = openStream(sourceKey)) {
                checkStream(sourceKey, stream);
                decoder = BitmapRegionDecoder.e(stream, false);
                checkNotNull(sourceKey, decoder);
            } catch (IOException e) {
                AppLogger.logException(e);
                throw new MessageException(1501, sourceKey, e);
            }

            cacheDecoder(sourceKey, decoder);
            return decoder;
        }
    }

    private BitmapRegionDecoder getCachedDecoder(String sourceKey) {
        // Null when no decoder cache was configured or the stored value is not a
        // BitmapRegionDecoder; either way openRegionDecoder builds a new decoder.
        return decoderCache == null ? null : (BitmapRegionDecoder) decoderCache.get(sourceKey);
    }

    private Bitmap getCachedBitmap(String sourceKey) {
        return bitmapCache == null ? null : bitmapCache.get(sourceKey);
    }

    /**
     * An unrecorded key yields null from the map, which equals no entry, so the result is false.
     */
    private boolean hasSupportedMime(String sourceKey) {
        for (String supportedMimeType : supportedMimeTypes) {
            if (supportedMimeType.equals(mimeTypeByKey.get(sourceKey))) {
                return true;
            }
        }

        return false;
    }

    private void cacheDecoder(String sourceKey, BitmapRegionDecoder decoder) {
        if (decoderCache != null) {
            decoderCache.put(sourceKey, decoder);
        }
    }

    private void cacheBitmap(String sourceKey, Bitmap bitmap) {
        if (bitmapCache != null) {
            bitmapCache.put(sourceKey, bitmap);
        }
    }

    @SneakyThrows
    private static void checkNotNull(String sourceKey, Object object) {
        if (object == null) {
            throw new MessageException(1500, sourceKey);
        }
    }

    private static void checkStream(String sourceKey, InputStream stream) throws MessageException {
        if (stream == null) {
            throw new MessageException(1010, sourceKey);
        }
    }

    public abstract InputStream openStream(String sourceKey) throws IOException;

    /**
     * Public entry point; it logs the chosen path and the elapsed milliseconds.
     */
    public void decodeRegionInto(String sourceKey, Rect src, Rect dst, Bitmap bitmap) {
        long t = System.currentTimeMillis();

        boolean useRegionDecode = regionDecodeEnabled && hasSupportedMime(sourceKey);
        boolean useForInBitmap = false;
        if (useRegionDecode) {
            useForInBitmap = SampleMath.isEvenlyDivisible(src, dst);
            if (useForInBitmap) {
                drawWithInBitmap(sourceKey, src, dst, bitmap);
            } else {
                drawSubsampled(sourceKey, src, dst, bitmap);
            }
        } else {
            drawRegionFromSource(sourceKey, src, dst, bitmap);
        }

        AppLogger.logDebug("key=%s, src=%s, dst=%s, useRegionDecode=%b, useForInBitmap=%b, time=%d",
                sourceKey, src, dst, useRegionDecode, useForInBitmap, (System.currentTimeMillis() - t));
    }

    // Falls back to RGB_565 when ARGB_8888 runs out of memory.
    @SneakyThrows
    public Bitmap decodeBitmap(String sourceKey, int sampleSize) {
        try {
            return decodeWithConfig(sourceKey, Bitmap.Config.ARGB_8888, sampleSize);
        } catch (OutOfMemoryError e) {
            AppLogger.logException(e);
            try {
                // RGB_565 uses two bytes per pixel against four for ARGB_8888, so the retry needs
                // about half the memory.
                return decodeWithConfig(sourceKey, Bitmap.Config.RGB_565, sampleSize);
            } catch (OutOfMemoryError e2) {
                AppLogger.logException(e2);
                throw new MessageException(1, sourceKey, e2);
            }
        }
    }

    @SneakyThrows
    public Bitmap decodeWithConfig(String sourceKey, Bitmap.Config config, int sampleSize) throws MessageException {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = sampleSize;
        // Locks are taken in a fixed order, key lock first and then decodeLock, while the stream
        // stays open.
        synchronized (KeyLocks.lockFor(sourceKey)) {
            try (InputStream stream = openStream(sourceKey)) {
                checkStream(sourceKey, stream);
                synchronized (decodeLock) {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }
                checkNotNull(sourceKey, bitmap);
            } catch (IOException e) {
                AppLogger.logException(e);
                throw new MessageException(1501, sourceKey, e);
            }
        }
        return bitmap;
    }

    @SneakyThrows
    public Size readImageSize(String sourceKey) throws MessageException {
        // A cache hit returns the stored size with no stream opened.
        Size imageSize = (Size) imageSizeByKey.get(sourceKey);
        if (imageSize == null) {
            long t = System.currentTimeMillis();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the header is read: no pixels are allocated, but
            // outWidth, outHeight and outMimeType are filled.
            options.inJustDecodeBounds = true;

            synchronized (KeyLocks.lockFor(sourceKey)) {
                try (InputStream stream = openStream(sourceKey)) {
                    checkStream(sourceKey, stream);
                    BitmapFactory.decodeStream(stream, null, options);
                } catch (IOException e) {
                    AppLogger.logException(e);
                    throw new WrapException(1501, sourceKey, e);
                } finally {
                    AppLogger.logDebug("key=%s, time=%d", sourceKey, (System.currentTimeMillis() - t));
                }
            }
            // A header BitmapFactory cannot read leaves outMimeType null and raises
            // MessageException 1500 before anything is stored.
            checkNotNull(sourceKey, options.outMimeType);
            mimeTypeByKey.put(sourceKey, options.outMimeType);

            imageSize = new Size(options.outWidth, options.outHeight);
            imageSizeByKey.put(sourceKey, imageSize);
        }

        return imageSize;
    }
}
