package common.util;

public final class LongArg extends TypedArg {
    private LongArg(Class<?> klass, Object obj) {
        super(klass, obj, null);
    }

    public static LongArg ofLong(long j) {
        // Records the primitive long type, so lookup matches long parameters and not Long.
        return new LongArg(Long.TYPE, j);
    }
}
