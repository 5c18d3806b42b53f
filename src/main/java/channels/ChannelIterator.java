/*
 * Iteration over received elements, with a plain next and a suspending receive that takes a
 * continuation.
 */
package channels;

import base.Continuation;

public interface ChannelIterator {

    Object next();

    Object receiveSuspend(Continuation continuation);
}
