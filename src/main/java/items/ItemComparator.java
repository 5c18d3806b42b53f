/*
 * Orders DownloadItem objects by delegating each comparison to UrlBuilder.ItemOrder.b; other
 * argument types throw ClassCastException.
 */
package items;

import app.crash.DownloadItem;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return UrlBuilder.ItemOrder.b((DownloadItem) obj, (DownloadItem) obj2);
    }
}
