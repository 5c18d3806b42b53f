/*
 * Adapts a BookEntry2 to Cancellable. Each isCancelled call is forwarded to the wrapped entry, so
 * it reports the entry's current state.
 */
package jp.galnorex.kreader.android.epub.support;

import app.crypto.Cancellable;
import app.sync.BookEntry2;

public final class CancelCheckAdapter implements Cancellable {
    public final BookEntry2 entry;

    public CancelCheckAdapter(BookEntry2 entry) {
        this.entry = entry;
    }

    @Override
    public final boolean isCancelled() {
        return this.entry.isCancelled();
    }
}
