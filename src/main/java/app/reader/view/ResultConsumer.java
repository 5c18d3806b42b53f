package app.reader.view;

/**
 * Untyped sink; the implementations here cast obj and fail on mismatched types.
 */
public interface ResultConsumer {
    void accept(Object obj);
}
