/*
 * Stand-in for the maker's region decoder library, which no registry serves: it hands the work
 * to Android's own android.graphics.BitmapRegionDecoder. Only the members the project calls.
 */
package jp.welvimex.android.brdex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapRegionDecoder {
    private final android.graphics.BitmapRegionDecoder decoder;

    private BitmapRegionDecoder(android.graphics.BitmapRegionDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Opens a decoder on the image that the stream holds.
     */
    public static BitmapRegionDecoder e(InputStream stream, boolean shareable) throws IOException {
        return new BitmapRegionDecoder(android.graphics.BitmapRegionDecoder.newInstance(stream, shareable));
    }

    /**
     * Decodes the given region of the image.
     */
    public Bitmap b(Rect region, BitmapFactory.Options options) {
        return decoder.decodeRegion(region, options);
    }
}
