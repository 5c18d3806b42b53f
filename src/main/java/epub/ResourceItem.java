/*
 * One resource entry with its position, its href and an Android Uri.
 */
package epub;

import android.net.Uri;

public interface ResourceItem {
    int getIndex();
    String getHref();
    Uri getUri();
}
