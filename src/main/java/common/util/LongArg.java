/*
 * Typed argument fixed to the primitive long type, for reflective calls that take long parameters.
 */
package common.util;

public final class LongArg extends TypedArg {
    private LongArg(Class<?> type, Object value) {
        super(type, value, null);
    }

    public static LongArg ofLong(long value) {
        return new LongArg(Long.TYPE, value);
    }
}
