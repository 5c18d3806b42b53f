/*
 * A single operation that applies an UpdateBlock, completing through the given Continuation.
 */
package app.datastore;

import coroutines.Continuation;
import functions.UpdateBlock;

public interface DataUpdate {
    Object update(UpdateBlock updateBlock, Continuation cont);
}
