/*
 * Holds the four settings BitmapRegionCache reads in its constructor. Instances come only from
 * Builder, because the constructor is private.
 */
package image.regioncache;

import image.memorycache.BitmapLruCache;

public class CacheConfig {
    private boolean regionDecodeEnabled;
    private boolean memoryCacheEnabled;
    private TypedLruCache decoderCache;
    private BitmapLruCache bitmapCache;

    /**
     * Private so that a config can only be made through Builder.build.
     */
    private CacheConfig() {
    }

    public TypedLruCache getDecoderCache() {
        return decoderCache;
    }

    public BitmapLruCache getBitmapCache() {
        return bitmapCache;
    }

    public boolean isRegionDecodeEnabled() {
        return regionDecodeEnabled;
    }

    public boolean isMemoryCacheEnabled() {
        return memoryCacheEnabled;
    }

    public static class Builder {
        /**
         * Both modes are on unless a setter turns them off.
         */
        private boolean regionDecodeEnabled = true;
        private boolean memoryCacheEnabled = true;
        /**
         * Both caches default to null, and BitmapRegionCache then skips storing and lookup for
         * that kind of object.
         */
        private TypedLruCache decoderCache;
        private BitmapLruCache bitmapCache;

        /**
         * Each call returns a new config, so later setter calls do not change configs already
         * built.
         */
        public CacheConfig build() {
            CacheConfig config = new CacheConfig();
            config.regionDecodeEnabled = regionDecodeEnabled;
            config.memoryCacheEnabled = memoryCacheEnabled;
            config.decoderCache = this.decoderCache;
            config.bitmapCache = this.bitmapCache;
            return config;
        }

        public Builder setDecoderCache(TypedLruCache decoderCache) {
            this.decoderCache = decoderCache;
            return this;
        }

        public Builder setBitmapCache(BitmapLruCache bitmapCache) {
            this.bitmapCache = bitmapCache;
            return this;
        }

        public Builder setRegionDecodeEnabled(boolean regionDecodeEnabled) {
            this.regionDecodeEnabled = regionDecodeEnabled;
            return this;
        }

        public Builder setMemoryCacheEnabled(boolean memoryCacheEnabled) {
            this.memoryCacheEnabled = memoryCacheEnabled;
            return this;
        }
    }
}
