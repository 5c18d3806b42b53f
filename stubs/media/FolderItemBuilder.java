/*
 * Stand-in for the media-home SDK's builder of a folder item: a browsable item whose children the browser loads.
 */
package media;

import android.support.v4.media.MediaBrowserCompat;

public final class FolderItemBuilder extends ItemBuilder<FolderItemBuilder> {
    FolderItemBuilder() {
        super(MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
}
