/*
 * Hands each item result event, together with the file list given at construction, to
 * LibraryIndex.addFiles.
 */
package app.library.index;

import java.util.ArrayList;

import app.event.Event;
import app.event.Observable2;

public final class FileAddCallback implements Observable2.ItemResultListener {

    /**
     * The caller's own list, stored by reference, so the creator sees any change made through it.
     */
    public final ArrayList files;

    public FileAddCallback(ArrayList files) {
        this.files = files;
    }

    @Override
    public final void onItemResult(Event event) {
        LibraryIndex.addFiles(files, event);
    }
}
