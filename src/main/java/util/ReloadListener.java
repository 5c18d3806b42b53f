package util;

/** Listener type that NoOpCloseable takes and ignores; it declares nothing. */
public interface ReloadListener {
}
