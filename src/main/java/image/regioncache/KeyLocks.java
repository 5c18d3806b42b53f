/*
 * Hands out one lock object per string key, kept in a static map shared across the process.
 */
package image.regioncache;

import java.util.concurrent.ConcurrentHashMap;

abstract class KeyLocks {
    private static final ConcurrentHashMap locks = new ConcurrentHashMap<>();

    public static Object lockFor(String key) {
        Object lock = locks.get(key);
        if (lock != null) {
            return lock;
        }

        lock = new Object();
        // putIfAbsent settles races between threads: the loser drops its new object and returns
        // the winner's. Entries are never removed.
        Object existing = locks.putIfAbsent(key, lock);
        if (existing != null) {
            return existing;
        }

        return lock;
    }
}
