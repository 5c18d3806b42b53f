package common.util;

/**
 * Pairs a value with the declared parameter type used for reflective method lookup.
 */
public class TypedArg {
    private final Class<?> type;
    private final Object value;

    private TypedArg(Class<?> cls, Object obj) {
        this.type = cls;
        this.value = obj;
    }

    /**
     * Package-private constructor for subclasses. The tag is ignored.
     */
    TypedArg(Class<?> cls, Object obj, ConstructorTag tag) {
        this(cls, obj);
    }

    public static TypedArg of(Class<?> cls, Object obj) {
        return new TypedArg(cls, obj);
    }

    public final Class<?> getType() {
        return this.type;
    }

    public final Object getValue() {
        return this.value;
    }
}
