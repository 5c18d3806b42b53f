/*
 * Serves page images through a region-decoding cache: tile decodes and image-size queries go to a
 * BitmapRegionCache, which reads its streams back through the subclass's openStream. The
 * constructor wires a decoder cache limited by entry count and a bitmap cache sized from the heap
 * into one CacheConfig. clearCaches empties both caches. The bitmap cache gets maxMemory/1024/8,
 * which is one eighth of the maximum heap in KiB; a 256 MiB heap gives 32768.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

import errors.MessageException;
import image.memorycache.BitmapLruCache;
import image.pipeline.Cancellable;
import image.pipeline.Size;
import image.regioncache.BitmapRegionCache;
import image.regioncache.CacheConfig;
import image.regioncache.TypedLruCache;
import jp.welvimex.android.brdex.BitmapRegionDecoder;

/**
 * キャッシュ機能を有したPageView
 */
public abstract class CachingPageView extends ImageLoader {
    /**
     * 領域デコーダキャッシュ
     */
    private final LruCache<String, BitmapRegionDecoder> decoderCache =
            new LruCache<String, BitmapRegionDecoder>(10) {

                /**
                 * 件数でキャッシュするため、1エントリを1として数えます
                 */
                protected int weigh(String s, BitmapRegionDecoder v) {
                    // Each decoder weighs 1, so the 10 given to the LruCache constructor caps it
                    // at ten open decoders.
                    return 1;
                }

                @Override
                protected int sizeOf(String s, BitmapRegionDecoder v) {
                    // LruCache measures its limit through sizeOf, so delegating to weigh makes the
                    // limit an entry count.
                    return weigh(s, v);
                }
            };

    /**
     * ビットマップキャッシュ
     */
    private final BitmapLruCache bitmapCache =
            new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024L / 8L));

    /**
     * タイルデコーダ
     */
    private final BitmapRegionCache tileLoader;

    /**
     * isCacheEnabled and getFallbackSize are called here, during superclass construction, so
     * subclass overrides run before the subclass's own fields are assigned.
     */
    public CachingPageView() {
        TypedLruCache<BitmapRegionDecoder> decoderCacheWrapper =
                new TypedLruCache<BitmapRegionDecoder>(decoderCache) { };

        // Region decoding follows isCacheEnabled, and the memory cache is switched on only when
        // getFallbackSize returns a non-null size.
        CacheConfig config =
                new CacheConfig.Builder().setRegionDecodeEnabled(isCacheEnabled())
                .setMemoryCacheEnabled(getFallbackSize() != null)
                .setDecoderCache(decoderCacheWrapper).setBitmapCache(bitmapCache).build();

        // The anonymous subclass routes the cache's stream requests to this view's abstract
        // openStream, so each key is resolved by the concrete view.
        tileLoader = new BitmapRegionCache(config) {
            @Override
            public InputStream openStream(String key) throws IOException {
                return CachingPageView.this.openStream(key);
            }
        };
    }

    @Override
    protected void decodeRegion(String key, Rect region, Rect target, Bitmap bitmap, Cancellable cancellable) {
        tileLoader.decodeRegionInto(key, region, target, bitmap);
    }

    @Override
    protected Size loadInfo(String key, Cancellable cancellable) throws MessageException {
        // The size comes from the same cache that decodes tiles.
        return tileLoader.readImageSize(key);
    }

    @Override
    public boolean isOpaque() {
        // Reported as opaque, so nothing behind the view needs drawing.
        return true;
    }

    /**
     * キャッシュを全て消去します
     */
    public void clearCaches() {
        // Evicting decoders and bitmaps together means later decodes reopen streams through
        // openStream.
        decoderCache.evictAll();
        bitmapCache.evictAll();
    }

    public abstract InputStream openStream(String key) throws IOException;

    /**
     * Returning false turns off region decoding in the cache configuration built by the
     * constructor.
     */
    protected boolean isCacheEnabled() {
        return true;
    }
}
