package app.reader.view;

/**
 * Hears the messages of a book's scripts. BookPageView takes one and passes nothing to it.
 */
public interface MessageListener {
}
