/*
 * Sending side of a channel, with a static helper for close calls that leave out arguments.
 */
package channels;

import base.Continuation;
import callbacks.Callback;

public interface SendChannel {

    boolean close(Throwable cause);

    Object trySend(Object element);

    void invokeOnClose(Callback handler);

    boolean isClosedForSend();

    Object send(Object element, Continuation continuation);

    abstract class DefaultImpls {

        public static boolean close(SendChannel channel, Throwable cause, int mask, Object marker) {
            // Bit 1 of mask replaces the given cause with null, and a non-null marker is refused
            // with UnsupportedOperationException.
            if (marker == null) {
                if ((mask & 1) != 0) {
                    cause = null;
                }

                return channel.close(cause);
            } else {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            }
        }
    }
}
