/*
 * Reload listener that passes each bundle and its BookshelfSyncManager, together with the
 * BookItemView it holds, to BookItemView.handleResponse.
 */
package app.listeners;

import android.os.Bundle;
import remote.BookshelfSyncManager;

public final class ResponseBundleCallback implements BarHider.ReloadListener {

    public final BookItemView outer;

    public ResponseBundleCallback(BookItemView view) {
        outer = view;
    }

    @Override
    public final void onBundle(Bundle bundle, BookshelfSyncManager dataBundles) {
        BookItemView.handleResponse(outer, bundle, dataBundles);
    }

}
