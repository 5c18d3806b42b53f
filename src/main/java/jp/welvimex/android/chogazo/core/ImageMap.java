/*
 * Holds clickable regions over an image, where each area is one or more rectangles tagged with a
 * string key or a Uri. Areas keep their insertion order. hitTest walks them from the last one
 * added back to the first and returns a MapHit for the first area with a rectangle containing the
 * point. The hit carries that area's key, Uri and union bounds. getRects lists the union bounds of
 * every area that has at least one rectangle.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageMap {

    /**
     * Raw list of MapArea in insertion order; the index order decides hit priority in hitTest.
     */
    private final ArrayList areas = new ArrayList();

    public static class MapArea {

        private final String key;
        private final Uri uri;
        private final ArrayList shapes;

        /**
         * Creates a map area that refers to a Uri.
         *
         * @param ref Uri reference for map area.
         */
        public MapArea(Uri ref) {
            this(null, ref);
        }

        /**
         * Creates a map area that refers to a key.
         *
         * @param ref Key reference for map area.
         */
        public MapArea(String ref) {
            this(ref, null);
        }

        /**
         * Rejects an area with neither key nor Uri, so passing null to either public constructor
         * throws IllegalArgumentException.
         */
        private MapArea(String k, Uri u) {
            if ((k == null) && (u == null)) {
                throw new IllegalArgumentException();
            }
            this.key = k;
            this.uri = u;
            this.shapes = new ArrayList();
        }

        /**
         * Stores a rectangle by top-left corner and size; for example addRect(10, 20, 30, 40)
         * covers x 10..40 and y 20..60. Zero or negative sizes throw, so every stored shape has
         * positive area.
         */
        public void addRect(float x, float y, float w, float h) {
            if (w <= 0 || h <= 0) {
                throw new IllegalArgumentException("width=" + w + ", height=" + h);
            }
            shapes.add(new RectShape(x, y, w, h));
        }

        /**
         * Returns the union box of all shapes, or null when none were added. For example
         * rectangles (0,0,10,10) and (5,20,10,10) give left 0, top 0, right 15, bottom 30.
         */
        RectF bounds() {
            if (shapes.isEmpty()) {
                return null;
            }
            // The first shape seeds all four extremes, which is why the loop starts at index 1.
            RectF sub = ((Shape2) shapes.get(0)).getRect();
            float left = sub.left, top = sub.top, right = sub.right, bottom = sub.bottom;
            for (int i = 1, n = shapes.size(); i < n; i++) {
                sub = ((Shape2) shapes.get(i)).getRect();
                if (left > sub.left) {
                    left = sub.left;
                }
                if (right < sub.right) {
                    right = sub.right;
                }
                if (top > sub.top) {
                    top = sub.top;
                }
                if (bottom < sub.bottom) {
                    bottom = sub.bottom;
                }
            }
            return new RectF(left, top, right, bottom);
        }
    }

    public static class MapHit {

        private final String key;
        private final Uri uri;
        private final RectF bounds;

        /**
         * Bounds are computed when the hit is built; findHit only creates a hit after a shape
         * matched, so the null check does not fire on that path.
         */
        private MapHit(MapArea area) {
            this.key = area.key;
            this.uri = area.uri;
            this.bounds = area.bounds();
            if (bounds == null) {
                throw new IllegalArgumentException();
            }
        }

        RectF getBounds() {
            return bounds;
        }

        public Uri getUri() {
            return uri;
        }

        public String getKey() {
            return key;
        }
    }

    private interface Shape2 {

        RectF getRect();

        boolean contains(PointF point);
    }

    private static class RectShape implements Shape2 {

        /**
         * Kept as origin plus size; right and bottom edges are derived on each call.
         */
        final float left, top, width, height;

        RectShape(float x, float y, float w, float h) {
            this.left = x;
            this.top = y;
            this.width = w;
            this.height = h;
        }

        @Override
        public RectF getRect() {
            return new RectF(left, top, left + width, top + height);
        }

        /**
         * All four edges are inclusive, so a point exactly on the right or bottom edge still hits.
         * The negated comparisons also reject NaN coordinates, because any comparison with NaN is
         * false.
         */
        @Override
        public boolean contains(PointF point) {
            float x = point.x, y = point.y;
            if (!(x >= left)) {
                return false;
            }
            if (!(x <= left + width)) {
                return false;
            }
            if (!(y >= top)) {
                return false;
            }
            if (!(y <= top + height)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Default constructor.
     */
    public ImageMap() {
    }

    /**
     * Adds an area to this map.
     *
     * @param area Map area.
     */
    public void addArea(MapArea area) {
        areas.add(area); // A later area has a higher priority for response to an user input.
    }

    /**
     * Returns a new list of RectF objects; areas without shapes are skipped, so list positions
     * need not match area positions.
     */
    public List getRects() {
        ArrayList list = new ArrayList();
        for (Object object : areas) {
            RectF bounds = ((MapArea) object).bounds();
            if (bounds != null) {
                list.add(bounds);
            }
        }
        return list;
    }

    /**
     * Performs hit test.
     *
     * @param point Input point.
     * @return Hit region.
     */
    public MapHit hitTest(PointF point) {
        // Stays null when the map is empty or no area contains the point.
        MapHit hit = null;
        for (int i = areas.size() - 1; i >= 0; i--) { // a later area has a higher priority.
            hit = findHit((MapArea) areas.get(i), point);
            if (hit != null) {
                break;
            }
        }
        return hit;
    }

    /**
     * Returns on the first matching shape; the remaining shapes of the same area are not tested.
     */
    private MapHit findHit(MapArea area, PointF point) {
        Iterator iterator = area.shapes.iterator();
        while (iterator.hasNext()) {
            boolean hit = ((Shape2) iterator.next()).contains(point);
            if (hit) {
                return new MapHit(area);
            }
        }
        return null;
    }
}
