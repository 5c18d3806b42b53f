package util;

/** Settings type that NoOpCloseable.get takes and ignores; it declares nothing. */
public interface CloseableConfig {
}
