/*
 * A named source of content that can be opened as an input stream.
 */
package app.reader.view;

import java.io.InputStream;

public interface ContentSource {
    String getName();
    InputStream openStream();
}
