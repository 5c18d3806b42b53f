/*
 * Supplies one shared Closeable whose close does nothing. get ignores both arguments and always
 * returns that single instance.
 */
package util;

import java.io.Closeable;

public final class NoOpCloseable implements Closeable {
    private static final NoOpCloseable instance = new NoOpCloseable(false, null);

    private NoOpCloseable(boolean enabled, ReloadListener reloadListener) {
    }

    public static NoOpCloseable get(boolean enabled, CloseableConfig unused) {
        return instance;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
    }
}
