/*
 * Checks how failures get their error codes when wrapped: an exception that already has a code
 * comes back as the same object, an OutOfMemoryError gets code 1, other throwables get 999999, and
 * a fatal wrap copies the inner code and message once and does not wrap again.
 */
package errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The codes the engine's failures carry when they are wrapped and reported.
 */
public class ErrorCodesTest {

    @Test
    public void wrappingKeepsKnownCodesAndMarksTheRest() {
        MessageException known = new MessageException(1500, "key");
        assertSame(known, MessageException.wrap("other", known));
        assertEquals(1, MessageException.wrap("key", new OutOfMemoryError()).errorCode);
        assertEquals(999_999, MessageException.wrap("key", new IllegalStateException()).errorCode);

        WrapException wrapped = WrapException.wrapFatal("page", known);
        assertEquals(1500, wrapped.errorCode);
        assertEquals("key", wrapped.message);
        assertSame(wrapped, WrapException.wrapFatal("again", wrapped));

        assertTrue(new ErrorCodeException(1501).isRecoverable());
        // Recoverability can also be asked of a bare code: 5001 is expected to be recoverable and
        // 1500 not.
        assertTrue(ErrorCodeException.isRecoverableCode(5001));
        assertFalse(ErrorCodeException.isRecoverableCode(1500));
    }
}
