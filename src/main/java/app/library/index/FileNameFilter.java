/*
 * Lets a directory listing decide each entry through LibraryIndex.matchesName, passing the
 * directory and name through unchanged.
 */
package app.library.index;

import java.io.File;
import java.io.FilenameFilter;

public final class FileNameFilter implements FilenameFilter {

    @Override
    public final boolean accept(File file, String name) {
        return LibraryIndex.matchesName(file, name);
    }
}
