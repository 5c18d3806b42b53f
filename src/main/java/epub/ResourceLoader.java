/*
 * Opens an InputStream for a path given relative to the EPUB.
 */
package epub;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceLoader {
    InputStream open(String epubRelativePath) throws IOException;
}
