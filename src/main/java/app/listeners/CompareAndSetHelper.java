package app.listeners;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class containing a compareAndSet() helper used on AtomicReferences.
 */
public abstract class CompareAndSetHelper {

    /**
     * Sets the reference to the update value if it holds the expected value,
     * retrying while the current value is still the expected one.
     *
     * @param reference the reference to update
     * @param expect    the expected value
     * @param update    the new value
     * @param <T>       the value type
     * @return true if the value was set, false if the reference holds another value.
     */
    public static <T> boolean compareAndSet(AtomicReference<T> reference, T expect, T update) {
        while (true) {
            boolean casd = reference.compareAndSet(expect, update);
            if (casd) {
                return true;
            }
            T current = reference.get();
            if (current != expect) {
                return false;
            }
        }
    }
}
