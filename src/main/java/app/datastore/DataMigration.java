/*
 * A readable store that can also migrate a given data object, completing through a Continuation.
 */
package app.datastore;

import coroutines.Continuation;

public interface DataMigration extends ReadableStore {
    Object migrate(Object data, Continuation continuation);
}
