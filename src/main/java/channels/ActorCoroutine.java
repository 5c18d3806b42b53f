/*
 * Actor that closes its delegate channel when the coroutine ends. Normal completion closes it with
 * no cause, and cancellation closes it with the cancellation cause.
 */
package channels;

import base.CoroutineContext;
import impl.ErrorReporter;
import util.ValueWrapper;

final class ActorCoroutine extends AbstractChannel
        implements ActorChannel{

    protected void onReceive(ValueWrapper value) {
        this.getDelegate().close(null);
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    public ActorCoroutine(CoroutineContext parentContext, Channel channel) {
        super(parentContext, channel, true, true);
    }

    @Override
    protected void onCancelled(Throwable cause, boolean handled) {
        boolean closed = this.getDelegate().close(cause);
        // When close returns false and the cause was not handled elsewhere, the context's error
        // reporter receives it.
        if (closed) {
            return;
        }

        if (!handled) {
            if (handled == false) {
                CoroutineContext context = this.getContext();
                ErrorReporter.handleException(context, cause);
            }
        }
    }

    @Override
    public void onCompleted(Object state) {
        // The completion state is cast to ValueWrapper; onReceive ignores the value and just
        // closes the channel.
        this.onReceive((ValueWrapper)state);
    }
}
