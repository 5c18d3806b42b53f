package app.provider;

/**
 * Supplies a value on demand; MemoizedProvider wraps one to compute its value only once.
 */
public interface ValueProvider {
    Object get();
}
