/*
 * Filename filter that accepts a directory entry exactly when CrashFiles.isMinidumpFile accepts
 * it.
 */
package app.crash;

import java.io.File;
import java.io.FilenameFilter;

public final class MinidumpFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String filename) {
        return CrashFiles.isMinidumpFile(file, filename);
    }
}
