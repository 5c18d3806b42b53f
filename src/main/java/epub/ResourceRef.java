/*
 * Describes a resource by its href string and by an Android Uri.
 */
package epub;

import android.net.Uri;

public interface ResourceRef {

    public String getHref();

    public Uri getUri();
}
