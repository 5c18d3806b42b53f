/*
 * Filename filter that accepts a directory entry exactly when CrashFiles.isReportFile accepts it.
 */
package app.crash;

import java.io.File;
import java.io.FilenameFilter;

public final class ReportFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String filename) {
        return CrashFiles.isReportFile(file, filename);
    }
}
