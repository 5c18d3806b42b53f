/*
 * Factory that maps a requested capacity and overflow policy onto one of two implementations:
 * SimpleChannel for suspending buffers and BufferedChannel when overflow drops elements.
 */
package channels;

import callbacks.Callback;

public abstract class ChannelsKt {

    // A capacity of -2 selects the default buffer size, -1 keeps only the latest element.
    public static final Channel createChannel(int capacity, BufferOverflow onBufferOverflow, Callback onUndeliveredElement) {
        Channel channel;
        if (capacity != -2) {
            if (capacity == -1) {
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                } else {
                    // Conflated channel: a one-slot buffer that drops the oldest element, so only
                    // the latest stays. Any overflow policy other than SUSPEND is refused just
                    // above.
                    channel = new BufferedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
                }
            } else {
                if (capacity != 0) {
                    if (capacity == Integer.MAX_VALUE) {
                        // Integer.MAX_VALUE goes to SimpleChannel whatever the overflow policy is.
                        channel = new SimpleChannel(Integer.MAX_VALUE, onUndeliveredElement);
                    } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
                        channel = new SimpleChannel(capacity, onUndeliveredElement);
                    } else {
                        channel = new BufferedChannel(capacity, onBufferOverflow, onUndeliveredElement);
                    }
                } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    channel = new SimpleChannel(0, onUndeliveredElement);
                } else {
                    // A rendezvous channel with a dropping policy becomes a one-slot
                    // BufferedChannel. For example, capacity 0 with DROP_OLDEST gives
                    // BufferedChannel(1, DROP_OLDEST, handler).
                    channel = new BufferedChannel(1, onBufferOverflow, onUndeliveredElement);
                }
            }
        } else if (onBufferOverflow != BufferOverflow.SUSPEND) {
            // The default capacity with a dropping policy also uses a single slot, not the default
            // buffer size.
            channel = new BufferedChannel(1, onBufferOverflow, onUndeliveredElement);
        } else {
            // Example: capacity -2 with SUSPEND gives a SimpleChannel sized to the configured
            // default, which is 64 unless the property overrides it.
            channel = new SimpleChannel(Channel.defaultInstance.getDefaultBuffer(), onUndeliveredElement);
        }

        return channel;
    }

    /**
     * Default-arguments bridge: mask bit 1 resets capacity to 0, bit 2 resets the overflow policy
     * to SUSPEND, and bit 4 resets the handler to null. For example, mask 3 with capacity 10
     * yields createChannel(0, SUSPEND, handler). marker is ignored.
     */
    public static Channel createChannel$default(int capacity, BufferOverflow onBufferOverflow, Callback onUndeliveredElement, int mask, Object marker) {
        if ((mask & 1) != 0) {
            capacity = 0;
        }

        if ((mask & 2) != 0) {
            onBufferOverflow = BufferOverflow.SUSPEND;
        }

        if ((mask & 4) != 0) {
            onUndeliveredElement = null;
        }

       return createChannel(capacity, onBufferOverflow, onUndeliveredElement);
    }
}
