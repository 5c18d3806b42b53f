/*
 * Abstract image source that caches size info per id and decodes images into caller-supplied
 * bitmaps; subclasses supply loadInfo, decodeRegion and isOpaque. Every path gets sizes through
 * getOrLoadInfo. The anonymous RequestDispatcher.ImageSource normalizes ids, serves transcoded
 * requests from an optional memory cache or a smaller secondary cache, and fills both after a
 * fresh decode. getBitmap sizes a bitmap from RequestOptions and decodes into it, returning null
 * when there is no info or the request was cancelled.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import errors.MessageException;
import errors.RectCopyException;
import errors.RectException;
import errors.WrapException;
import image.pipeline.Cancellable;
import image.pipeline.ImageSize;
import image.pipeline.RequestDispatcher;
import image.pipeline.SampleMath;
import image.pipeline.Size;
import image.memorycache.BitmapLruCache;
import tiles.TileKeys;
import app.util3.AppLogger;

public abstract class ImageLoader implements Closeable {
    public static class RequestOptions {
        public int width = 0;
        public int height = 0;
        public boolean preferRgb565 = false;
        public boolean keepAspect = true;
        public boolean directDecode = false;
    }

    /**
     * Edge length of the small tier; it decides when the secondary cache may be read and whether
     * copies stored there are shrunk.
     */
    private static final int smallSize = ImageSize.SMALL.pixelSize;

    private BitmapLruCache memoryCache;
    private BitmapLruCache secondaryCache;

    /**
     * Concurrent map with no extra locking, so two threads missing the same id at once each call
     * loadInfo.
     */
    private final Map infoCache
        = new ConcurrentHashMap();
    private final RequestDispatcher.ImageSource loader
        = new RequestDispatcher.ImageSource() {
        @Override
        public Size fetchResult(String id, Cancellable listener) {
            // Ids are normalized here, while getInfo and getBitmap pass their ids to getOrLoadInfo
            // as given.
            id = TileKeys.normalize(id);
            return getOrLoadInfo(id, listener);
        }

        /**
         * キャッシュに画像があればそれを描画し、なければデコードしてキャッシュを更新する。
         */
        @Override
        public void decodeAsync(
            String id,
            Rect srcRect,
            Rect dstRect,
            Bitmap dest,
            boolean withTranscode,
            Cancellable listener
        ) {
            id = TileKeys.normalize(id);

            // Cache hits serve only transcoded requests, and the secondary cache is tried only
            // when dest is no wider than smallSize. A hit is drawn at the top-left corner,
            // ignoring dstRect, and skips decoding and every cache update.
            if (withTranscode) {
                Bitmap bitmap = getFromMemory(id);
                if (bitmap == null && dest.getWidth() <= smallSize)
                    bitmap = getFromSecondary(id);
                if (bitmap != null) {
                    new Canvas(dest).drawBitmap(bitmap, 0, 0, new Paint());
                    return;
                }
            }

            try {
                if (withTranscode) {
                    drawTo(id, dstRect, dest, listener);
                } else {
                    decodeRegion(id, srcRect, dstRect, dest, listener);
                }
            } catch (Exception e) {
                // An existing RectException is kept, or wrapped in RectCopyException when
                // transcoding; a MessageException is wrapped with srcRect in RectCopyException or
                // RectException; anything else propagates unchanged.
                RectException ex;
                if (e instanceof RectException) {
                    ex = (RectException) e;
                    if (withTranscode) {
                        ex = new RectCopyException(ex);
                    }
                } else if (e instanceof MessageException) {
                    if (withTranscode) {
                        ex = new RectCopyException((MessageException) e, srcRect);
                    } else {
                        ex = new RectException((MessageException) e, srcRect);
                    }
                } else {
                    throw e;
                }
                throw sneakyThrow(ex);
            }

            // Cancelled or non-transcoded results are never cached; listener is dereferenced
            // directly here, so it must be non-null.
            if (listener.isCancelled())
                return;
            if (!withTranscode)
                return;

            Bitmap cache = null;
            if (memoryCache != null) {
                // The memory copy holds just the dstRect area at full size: dstRect
                // (10,10)-(410,310) yields a 400x300 bitmap copied from that region of dest.
                cache = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
                new Canvas(cache).drawBitmap(dest, dstRect, new Rect(0, 0, dstRect.width(), dstRect.height()), new Paint());
                putMemory(id, cache);
            }
            if (secondaryCache == null)
                return;
            Bitmap secondary = getFromSecondary(id);
            if (secondary != null)
                return;
            // With no memory copy, the dstRect area is drawn straight into a bitmap sized by
            // SampleMath.sampledRect against smallSize; an existing secondary entry is never
            // replaced.
            if (cache == null) {
                Rect smallRect = SampleMath.sampledRect(dstRect.width(), dstRect.height(), smallSize, smallSize);
                cache = Bitmap.createBitmap(smallRect.width(), smallRect.height(), Bitmap.Config.ARGB_8888);
                new Canvas(cache).drawBitmap(dest, dstRect, smallRect, new Paint());
            } else if (dest.getWidth() > smallSize) {
                Rect smallRect = SampleMath.sampledRect(cache.getWidth(), cache.getHeight(), smallSize, smallSize);
                cache = Bitmap.createScaledBitmap(cache, smallRect.width(), smallRect.height(), true);
            }
            putSecondary(id, cache);
        }
    };

    private Bitmap getFromMemory(String id) {
        if (memoryCache != null) {
            return (Bitmap)memoryCache.get(id);
        }
        return null;
    }

    private Bitmap getFromSecondary(String id) {
        if (secondaryCache != null) {
            return (Bitmap)secondaryCache.get(id);
        }
        return null;
    }

    private void putMemory(String id, Bitmap bitmap) {
        if (memoryCache != null) {
            memoryCache.put(id, bitmap);
        }
    }

    private void putSecondary(String id, Bitmap bitmap) {
        if (secondaryCache != null) {
            secondaryCache.put(id, bitmap);
        }
    }

    public void clearMemory() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    protected ImageSize getDefaultSize() {
        return ImageSize.LARGE;
    }

    RequestDispatcher.ImageSource getLoader() {
        return loader;
    }

    protected ImageSize getFallbackSize() {
        return ImageSize.LARGE;
    }

    /**
     * A null listener counts as never cancelled.
     */
    protected boolean isCancelled(Cancellable listener)
    {
        return listener != null && listener.isCancelled();
    }

    private Size getOrLoadInfo(String id, Cancellable listener) {
        Size info = (Size)infoCache.get(id);
        // Null results are not stored, so a missing image is looked up again on every call; any
        // Throwable from loadInfo leaves wrapped by WrapException.wrapFatal.
        if (info == null) {
            try {
                info = loadInfo(id, listener);
            } catch (Throwable e) {
                throw sneakyThrow(WrapException.wrapFatal(id, e));
            }
            if (info != null)
                infoCache.put(id, info);
        }
        return info;
    }

    protected abstract Size readInfo(String id) throws MessageException;

    public Size getInfo(String id) {
        return getInfoWithListener(id, null);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
            AppLogger.logException(e);
        } finally {
            super.finalize();
        }
    }

    public Size getInfoWithListener(String id, Cancellable listener) {
        Size info = getOrLoadInfo(id, listener);
        return info;
    }

    protected abstract Size loadInfo(String id, Cancellable listener) throws MessageException;

    public Bitmap getBitmap(String id, ImageLoader.RequestOptions requestOptions, Cancellable cancellable) throws MessageException {
        Bitmap bitmap = null;
        Size info = getOrLoadInfo(id, cancellable);
        if (info == null)
            return null;
        // Non-positive sizes fall back to the source size: width 0 and height 0 on a 1200x800
        // image request 1200x800 before the rect helper adjusts it.
        int width = requestOptions.width;
        int height = requestOptions.height;
        if (width <= 0)
            width = info.width;
        if (height <= 0)
            height = info.height;
        Rect destRect;
        if (requestOptions.keepAspect) {
            destRect = SampleMath.sampledRect(info.width, info.height, width, height);
        } else {
            destRect = SampleMath.fitWithin(info.width, info.height, width, height);
        }
        width = destRect.width();
        height = destRect.height();
        Bitmap.Config pixelConfig;
        // RGB_565 has no alpha channel, so it is used only when the caller prefers it and the
        // source reports itself opaque.
        if (requestOptions.preferRgb565 && isOpaque()) {
            pixelConfig = Bitmap.Config.RGB_565;
        } else {
            pixelConfig = Bitmap.Config.ARGB_8888;
        }
        Bitmap result = Bitmap.createBitmap(width, height, pixelConfig);
        try {
            if (requestOptions.directDecode) {
                drawTo(id, destRect, result, cancellable);
            } else {
                Rect srcRect = new Rect(0, 0, info.width, info.height);
                decodeRegion(id, srcRect, destRect, result, cancellable);
            }
        } catch (Throwable e) {
            throw MessageException.wrap(id, e);
        }
        // A cancelled request returns null and the decoded bitmap is dropped.
        boolean cancelled = isCancelled(cancellable);
        if (cancelled) {
            return null;
        }
        bitmap = result;
        return bitmap;
    }

    protected void drawTo(String id, Rect destRect, Bitmap dest, Cancellable listener) {
        Size info = getOrLoadInfo(id, listener);
        if (info == null)
            return;
        Rect srcRect = new Rect(0, 0, info.width, info.height);
        decodeRegion(id, srcRect, destRect, dest, listener);
    }

    protected abstract void decodeRegion(String id, Rect src, Rect dst, Bitmap dest, Cancellable listener);

    public abstract boolean isOpaque();

    /**
     * The old cache is emptied before being replaced; a size of zero or less turns the memory
     * cache off, after which its gets and puts do nothing.
     */
    public void setMemoryCacheSize(int maxSize) {
        clearMemory();
        if (maxSize > 0) {
            memoryCache = new BitmapLruCache(maxSize);
        } else {
            memoryCache = null;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the RuntimeException return type lets callers write throw sneakyThrow(e),
        // and the unchecked cast lets checked exceptions escape without a throws clause.
        throw (T) thrown;
    }
}
