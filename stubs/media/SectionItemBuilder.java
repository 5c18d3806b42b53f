/*
 * Stand-in for the media-home SDK's builder of a section item: a browsable item whose children the browser loads.
 */
package media;

import android.support.v4.media.MediaBrowserCompat;

public final class SectionItemBuilder extends ItemBuilder<SectionItemBuilder> {
    SectionItemBuilder() {
        super(MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
}
