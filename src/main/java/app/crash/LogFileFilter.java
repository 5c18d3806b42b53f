/*
 * Filename filter that accepts an entry exactly when CrashFiles.isLogFile accepts it.
 */
package app.crash;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String filename) {
        return CrashFiles.isLogFile(file, filename);
    }
}
