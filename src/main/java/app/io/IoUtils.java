package app.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

abstract class IoUtils {
    /** The US-ASCII charset, the only one accepted by {@link LineReader}. */
    static final Charset US_ASCII = Charset.forName("US-ASCII");

    static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Null is ignored. Checked exceptions from close are swallowed, but runtime exceptions still
     * propagate.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes everything inside the given directory; the directory itself is kept.
     *
     * @throws IOException if the directory cannot be listed or a file cannot be deleted.
     */
    static void deleteRecursively(File f) throws IOException {
        // listFiles returns null both for a non-directory and on an I/O error.
        File[] files = f.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + f);
        }
        // A subdirectory is emptied first because File.delete fails on a non-empty directory. The
        // first failure stops the walk and leaves the rest in place.
        for (File file : files) {
            if (file.isDirectory()) {
                deleteRecursively(file);
            }
            if (!file.delete()) {
                throw new IOException("failed to delete file: " + file);
            }
        }
    }
}
