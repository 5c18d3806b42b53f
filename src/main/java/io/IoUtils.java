/*
 * Closes a resource after a block, attaching any close failure to an earlier throwable when one
 * exists.
 */
package io;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils {

    public static void closeAndSuppress(Closeable closeable, Throwable e) throws IOException {
        if (closeable == null) {
            return;
        }
        // A null throwable means nothing failed before, so an IOException from close propagates to
        // the caller.
        if (e == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeException) {
            e.addSuppressed(closeException);
        }
    }
}
