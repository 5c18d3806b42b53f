/*
 * A closeable source that hands out its publication as a PackSource.
 */
package epub;

import java.io.Closeable;

public interface PublicationSource extends Closeable {
    PackSource getPublication();
}
