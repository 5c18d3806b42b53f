/*
 * A store whose current value can be read, completing through the given Continuation.
 */
package app.datastore;

import coroutines.Continuation;

public interface ReadableStore extends FinishReadingLoader {
    Object readValue(Continuation continuation);
}
