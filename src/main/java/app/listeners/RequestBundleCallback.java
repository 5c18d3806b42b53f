/*
 * Reload listener that passes each bundle and its BookshelfSyncManager, together with the
 * BookItemView it holds, to BookItemView.handleRequest.
 */
package app.listeners;

import android.os.Bundle;
import remote.BookshelfSyncManager;

public final class RequestBundleCallback implements BarHider.ReloadListener {

    public final BookItemView outer;

    public RequestBundleCallback(BookItemView view) {
        outer = view;
    }

    @Override
    public final void onBundle(Bundle bundle, BookshelfSyncManager dataBundles) {
        BookItemView.handleRequest(outer, bundle, dataBundles);
    }
}
