/*
 * Receiving side of a channel: polling, cancelling, iterating and suspending receive.
 */
package channels;

import base.Continuation;

import java.util.concurrent.CancellationException;

public interface ReceiveChannel {

    Object poll();

    void cancel(CancellationException cause);

    ChannelIterator iterator();

    Object receive(Continuation continuation);
}
