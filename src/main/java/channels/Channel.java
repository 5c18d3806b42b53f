/*
 * Two-way channel joining the send and receive sides, with a shared default buffer size.
 */
package channels;

import config.CoroutineConfig;

public interface Channel extends SendChannel, ReceiveChannel {

    static Companion defaultInstance = Companion.instance;

    final class Companion {

        //region global Companion object.
        public static final Companion instance = new Companion();
        //endregion.

        //region int defaultBuffer.
        private static final int defaultBuffer = CoroutineConfig.getIntProperty("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);

        public final int getDefaultBuffer() {
            return defaultBuffer;
        }

        //endregion.

        private Companion() {
        }
    }


}
