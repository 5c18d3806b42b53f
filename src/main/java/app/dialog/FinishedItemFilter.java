package app.dialog;

import app.sync.BookEntry;

import java.util.function.Predicate;

/**
 * Keeps finished entries. Any element that is not a BookEntry throws ClassCastException.
 */
public final class FinishedItemFilter implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return ((BookEntry) obj).isFinished();
    }
}
