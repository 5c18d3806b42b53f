/*
 * Pairs a value with the exact parameter type to use in a reflective method lookup, so a primitive
 * type can be told apart from its boxed class.
 */
package common.util;

public class TypedArg {
    private final Class<?> type;
    private final Object value;

    private TypedArg(Class<?> type, Object value) {
        this.type = type;
        this.value = value;
    }

    TypedArg(Class<?> type, Object value, ConstructorTag tag) {
        this(type, value);
    }

    public static TypedArg of(Class<?> type, Object value) {
        return new TypedArg(type, value);
    }

    public final Class<?> getType() {
        return this.type;
    }

    public final Object getValue() {
        return this.value;
    }
}
