/*
 * Runnable capturing an entry cache, a list of items and a listener callback, so a later run hands
 * all three to the cache's static replaceAllAndNotify.
 */
package app.dialog;

import java.util.List;

public final class ListTaskRunnable implements Runnable {
    public final jp.galnorex.kreader.android.epub.widget.EntryCache owner;
    public final List items;
    public final jp.galnorex.kreader.android.epub.widget.EntryCache.ListenerCallback callback;

    public ListTaskRunnable(jp.galnorex.kreader.android.epub.widget.EntryCache obj1, List list, jp.galnorex.kreader.android.epub.widget.EntryCache.ListenerCallback obj2) {
        this.owner = obj1;
        // The list reference is stored, not copied, so changes made before run are seen by it.
        this.items = list;
        this.callback = obj2;
    }

    @Override
    public final void run() {
        jp.galnorex.kreader.android.epub.widget.EntryCache.replaceAllAndNotify(owner, items, callback);
    }
}
