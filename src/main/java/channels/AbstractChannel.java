/*
 * Coroutine that is also a channel: send, receive, close and the other channel operations are
 * forwarded to a wrapped Channel. Cancellation goes to both. cancel ignores a coroutine that is
 * already cancelled, builds a default exception when given null, and hands off to cancelInternal,
 * which cancels the delegate first and then the coroutine itself.
 */
package channels;

import base.CoroutineContext;
import base.Continuation;
import callbacks.Callback;
import impl.AbstractCoroutine;
import impl.CancelledException;
import impl.ChannelHelper;

import java.util.concurrent.CancellationException;

public abstract class AbstractChannel extends AbstractCoroutine implements Channel {

    //region Channel channel.
    private final Channel channel;

    protected final Channel getDelegate() {
        return this.channel;
    }
    //endregion.

    @Override
    public void cancelInternal(Throwable cause) {
        // The delegate and this coroutine receive the same exception object, so both carry one
        // cause.
        CancellationException ex = ChannelHelper.toCancellationException(this, cause, null, 1, null);
        // The delegate is cancelled before the coroutine, so the channel is already cancelled when
        // the coroutine's own cancellation runs.
        this.channel.cancel(ex);
        this.cancelCoroutine(ex);
    }

    /**
     * parentContext, initParentJob and active go to the coroutine base, and the channel is kept as
     * the delegate.
     */
    public AbstractChannel(CoroutineContext parentContext, Channel channel, boolean initParentJob, boolean active) {
        super(parentContext, initParentJob, active);
        this.channel = channel;
    }

    @Override
    public Object poll() {
        return this.channel.poll();
    }

    @Override
    public final void cancel(CancellationException cause) {
        boolean cancelled = this.isCancelled();
        // A coroutine that is already cancelled returns here without touching the delegate.
        if (cancelled) {
            return;
        } else {
            CancellationException exception = cause;
            if (cause == null) {
                // A null cause is replaced by a CancelledException whose message ChannelHelper
                // builds from this coroutine.
                exception = new CancelledException(ChannelHelper.cancellationExceptionMessage(this), null, this);
            }

            this.cancelInternal(exception);
        }
    }

    @Override
    public boolean close(Throwable cause) {
        return this.channel.close(cause);
    }

    @Override
    public ChannelIterator iterator() {
        return this.channel.iterator();
    }

    @Override
    public Object trySend(Object element) {
        return this.channel.trySend(element);
    }

    @Override
    public void invokeOnClose(Callback handler) {
        this.channel.invokeOnClose(handler);
    }

    @Override
    public boolean isClosedForSend() {
        return this.channel.isClosedForSend();
    }

    @Override
    public Object send(Object element, Continuation continuation) {
        return this.channel.send(element, continuation);
    }

    @Override
    public Object receive(Continuation continuation) {
        return this.channel.receive(continuation);
    }
}
