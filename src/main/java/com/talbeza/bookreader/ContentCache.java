package com.talbeza.bookreader;

import android.util.LruCache;

/**
 * キャッシュの実体。上限までスパンインデックスを蓄える。
 */
class ContentCache {

    private final LruCache<String, SpanIndex> cache;

    ContentCache(int maxSize) {
        cache = new LruCache<String, SpanIndex>(maxSize) {
            @Override
            protected int sizeOf(String key, SpanIndex value) {
                // Entries are weighed as the tree's tag name and id length times two, so maxSize
                // is a budget in those units rather than an entry count.
                return value.getRoot().getTextLength() * 2;
            }
        };
    }

    void clear() {
        cache.evictAll();
    }

    SpanIndex getEntry(String pageKey) {
        return cache.get(pageKey);
    }

    void putEntry(String pageKey, SpanIndex index) {
        cache.put(pageKey, index);
    }
}
