/*
 * Captures a context, an item list and a books callback so that
 * RefreshListener.runWithItems(context, items, callback) can be run later by anything that accepts
 * a Runnable.
 */
package app.epub.nav;

import android.content.Context;

import java.util.List;

public final class ContextListRunnable implements Runnable {

    public final Context context;
    public final List items;
    public final RefreshListener.books callback;

    public ContextListRunnable(Context context, List items, RefreshListener.books callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final void run() {
        RefreshListener.runWithItems(this.context, this.items, this.callback);
    }
}
