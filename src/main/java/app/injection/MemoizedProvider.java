package app.injection;

import app.provider.ValueProvider;

/**
 * A {@link ValueProvider} implementation which wraps another provider, and memoizes its result.
 * <p>
 * The value is cached in a volatile field and computed at most once under a lock
 * (double-checked locking). The wrapped provider is released once the value has been obtained.
 */
public final class MemoizedProvider implements ValueProvider {
    /**
     * Sentinel that no delegate result can equal, so a null result is stored and returned like any
     * other value.
     */
    private static final Object UNINITIALIZED = new Object();

    /** The wrapped provider; cleared once the value has been computed. */
    private volatile ValueProvider delegate;

    /** The memoized value, or {@link #UNINITIALIZED} until it is computed. */
    private volatile Object instance = UNINITIALIZED;

    /** Constructs a new {@code MemoizedProvider} which wraps the given provider. */
    private MemoizedProvider(ValueProvider delegate) {
        this.delegate = delegate;
    }

    /**
     * Creates and returns a memoized provider for the given provider. If the given provider
     * is already a {@code MemoizedProvider}, this method returns it as is.
     */
    public static ValueProvider of(ValueProvider provider) {
        Checks.checkNotNullValue(provider);
        // Wrapping an existing MemoizedProvider again would add a second lock and cache for
        // nothing, so it is returned unchanged.
        return provider instanceof MemoizedProvider
                ? provider
                : new MemoizedProvider(provider);
    }

    /** Returns the instance to use. */
    private static Object resolve(Object current, Object computed) {
        // Nothing stored yet: take the newly computed value.
        if (current == UNINITIALIZED) {
            return computed;
        }

        // A recursive call already stored a value; it must be the very same instance.
        if (current != computed) {
            // Compared by identity, not equals(): equal but distinct objects from a recursive call
            // are rejected too.
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + current + " & " + computed + ". This is likely due to a circular dependency.");
        }
        return computed;
    }

    @Override
    public Object get() {
        Object result = instance;  // volatile read

        // Fast path: the value is already computed, so no locking is needed.
        if (result != UNINITIALIZED) {
            return result;
        }

        // Re-check under the lock, another thread may have computed the value meanwhile.
        synchronized (this) {
            result = instance;  // volatile read
            if (result != UNINITIALIZED) {
                return result;
            } else {
                // Runs while holding the lock. A recursive get() on the same thread re-enters the
                // monitor, still sees UNINITIALIZED and calls the delegate itself.
                result = delegate.get();
                // Re-read rather than assumed UNINITIALIZED, because the delegate call above may
                // have stored a value recursively.
                instance = resolve(instance, result);  // volatile read
                // Once instance is set no path reaches the delegate again, so dropping it lets it
                // be collected.
                delegate = null;  // Don't need the delegate anymore.
            }
        }
        return result;
    }
}
