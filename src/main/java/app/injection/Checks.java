package app.injection;

/** Utility methods to perform common checks. */
public abstract class Checks {

    /**
     * Checks whether a non-null value has been set.
     *
     * @param value the value to validate
     * @param owner the owner class of value. just use to output the exception message.
     * @throws java.lang.IllegalStateException if such value is not set (or set as null).
     */
    public static void checkSet(Object value, Class owner) {
        if (value == null) {
            // owner must be non-null. Otherwise a NullPointerException is thrown here instead of
            // this IllegalStateException.
            throw new IllegalStateException(owner.getCanonicalName() + " must be set");
        }
    }

    /**
     * Just check if the value is not null.
     *
     * @param value the value to check.
     * @return the value checked itself
     * @throws NullPointerException if the value is null
     */
    public static Object checkNotNullValue(Object value) {
        // The result is discarded. The call exists only to throw a NullPointerException, without a
        // message, when value is null.
        value.getClass();
        return value;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static Object checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * Validate if provider methods actually provides a non-null value.
     *
     * @param value the value to check
     * @return the value checked itself
     * @throws NullPointerException if the value is null
     */
    public static Object checkProvided(Object value) {
        // Always uses this fixed message, whatever the caller. Callers wanting their own message
        // use checkNotNull directly.
        return checkNotNull(value, "Cannot return null from a non-@Nullable @Provides method");
    }
}
