/*
 * Cancels a channel after its consumer has stopped, turning the consumer's failure into a
 * CancellationException.
 */
package channels;

import impl.ExceptionHelper;

import java.util.concurrent.CancellationException;

abstract class ChannelUtils {

    public static final void cancelConsumed(ReceiveChannel channel, Throwable cause) {
        CancellationException expectedException = null;
        if (cause == null) {
            channel.cancel(expectedException);
            return;
        }

        // A CancellationException cause is passed on unchanged. Any other failure, such as an
        // IOException, is wrapped in a new CancellationException with the consumer-failed message
        // and the original as its cause.
        if (cause instanceof CancellationException) {
            expectedException = (CancellationException) cause;
        }

        if (expectedException != null) {
            channel.cancel(expectedException);
        } else {
            CancellationException cancellationException = ExceptionHelper.newCancellationException("Channel was consumed, consumer had failed", cause);
            channel.cancel(cancellationException);
        }
    }
}
