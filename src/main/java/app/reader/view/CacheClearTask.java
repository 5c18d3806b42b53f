/*
 * Runnable that empties the given concurrent map when run; the map is held by reference, so the
 * creator's map itself is cleared.
 */
package app.reader.view;

import java.util.concurrent.ConcurrentHashMap;

public final class CacheClearTask implements Runnable {

    public final ConcurrentHashMap cache;

    public CacheClearTask(ConcurrentHashMap cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        cache.clear();
    }
}
