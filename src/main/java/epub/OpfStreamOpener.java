/*
 * Wraps another ResourceLoader and hands each open call to it, returning its stream unchanged for
 * every file name.
 */
package epub;

import java.io.IOException;
import java.io.InputStream;

class OpfStreamOpener implements ResourceLoader {

    private final ResourceLoader opener;

    OpfStreamOpener(ResourceLoader opener) {
        this.opener = opener;
    }

    @Override
    public InputStream open(String file) throws IOException {
        InputStream in = opener.open(file);
        if (file.endsWith(".opf")) {
        }
        return in;
    }
}
