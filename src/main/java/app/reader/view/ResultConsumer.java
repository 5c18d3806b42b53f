package app.reader.view;

/**
 * Sink for one result. Raw uses take Object and cast it, failing on mismatched types.
 */
public interface ResultConsumer<T> {
    void accept(T obj);
}
