/*
 * Turns a UrlBuilder into a result, completing through the given Continuation.
 */
package app.datastore;

import coroutines.Continuation;

public interface DataTransform {
    Object transform(UrlBuilder urlBuilder, Continuation continuation);
}
