/*
 * Layout callback taking a BookReaderException as its only argument.
 */
package app.reader.view;

import com.talbeza.bookreader.BookReaderException;

public interface LayoutCallback {

    void onLayout(BookReaderException exception);
}
