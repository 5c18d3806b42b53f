package app.bookshelf.ui;

/**
 * A cover list that CoverSelectImageActivity asks to show its data again (notifyListener).
 */
public interface Refreshable {
    void refresh();
}
