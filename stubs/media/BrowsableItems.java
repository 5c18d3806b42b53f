/*
 * Stand-in for the media-home SDK's browsable items (a store book in a cluster): builder() starts one, which
 * adds the page count and the price to the extras.
 */
package media;

import android.support.v4.media.MediaBrowserCompat;

public final class BrowsableItems {
    private BrowsableItems() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends ItemBuilder<Builder> {
        Builder() {
            super(MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        }

        public Builder setPageCount(int pageCount) {
            extras.putInt("page_count", pageCount);
            return this;
        }

        public Builder setPrice(String price) {
            extras.putString("price", price);
            return this;
        }
    }
}
