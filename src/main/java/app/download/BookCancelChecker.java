/*
 * Adapts a BookEntry to the Cancellable check used during stream copies, answering from the
 * entry's flag.
 */
package app.download;

import app.crypto.Cancellable;
import app.sync.BookEntry;

public final class BookCancelChecker implements Cancellable {
    public final BookEntry book;

    public BookCancelChecker(BookEntry entry) {
        book = entry;
    }

    @Override
    public final boolean isCancelled() {
        return book.isCancelled();
    }
}
