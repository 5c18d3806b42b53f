/*
 * Filename filter that accepts a name exactly when SkinRepository.matchesArchive accepts that
 * directory and name.
 */
package app.listeners;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The Class ArchiveFilter.
 */
public final class ArchiveFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String filename) {
        return SkinRepository.matchesArchive(dir, filename);
    }

}
