/*
 * Pairs a page index with a RectF, both set at construction. The RectF is stored and returned by
 * reference, so changes to it show through.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;

public class PageRegion {
    private final int pageIndex;
    private final RectF bounds;

    PageRegion(int pageIndex, RectF bounds) {
        this.pageIndex = pageIndex;
        this.bounds = bounds;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public RectF getBounds() {
        return bounds;
    }
}
