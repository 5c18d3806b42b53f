/*
 * Adapts LibraryIndex.compare to the raw Comparator interface, casting both arguments to
 * IndexEntry, so any other type throws ClassCastException.
 */
package app.library.index;

import java.util.Comparator;

public final class EntryComparator implements Comparator {

    @Override
    public final int compare(Object obj1, Object obj2) {
        return LibraryIndex.compare((IndexEntry)obj1, (IndexEntry)obj2);
    }
}
