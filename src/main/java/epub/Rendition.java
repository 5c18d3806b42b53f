/*
 * Holds one immutable set of rendering settings: spread, page alignment, orientation, layout,
 * orientation lock, scroll axis, viewport orientation, a second layout value and optional viewport
 * extras. Five of the nested enums turn a lowercase string into a constant through fromValue,
 * mapping null or unrecognized text to UNDEFINED, so parsing never yields null. DEFAULT_INSTANCE
 * is a shared preset. Two renditions are equal, and hash alike, when every setting except
 * defaultLayout matches.
 */
package epub;

import java.io.Serializable;

public final class Rendition implements Serializable {
    /**
     * Preset with auto spread and orientation lock, default alignment, reflowable layout, no
     * scrolling, both orientations, null extras and an UNDEFINED defaultLayout.
     */
    public static final Rendition DEFAULT_INSTANCE = new Rendition(SpreadMode.AUTO, PageAlignment.DEFAULT, Orientation.BOTH,
            null, LayoutType.REFLOWABLE, OrientationLock.AUTO, ScrollAxis.NONE, ViewportOrientation.BOTH, LayoutType.UNDEFINED);

    private final ScrollAxis scrollAxis;
    private final PageAlignment pageAlignment;
    private final OrientationLock orientationLock;
    private final ViewportOrientation viewportOrientation;
    private final SpreadMode spreadMode;
    private final Orientation orientation;
    private final LayoutType layout;
    private final LayoutType defaultLayout;
    /**
     * May be null, as in DEFAULT_INSTANCE; equals and hashCode both treat a null here as a valid
     * value rather than failing.
     */
    private final ViewportConfig extras;

    public enum SpreadMode {AUTO, FULL, DOUBLE}

    public enum PageAlignment {DEFAULT, LEFT, RIGHT, CENTER}

    public enum Orientation {
        LANDSCAPE, PORTRAIT, BOTH, UNDEFINED;

        /**
         * Matching is exact and case-sensitive through contentEquals, so "Portrait" or " both"
         * falls through to UNDEFINED just as null does.
         */
        public static Orientation fromValue(String value) {
            if (value == null) {
                return UNDEFINED;
            }
            if ("portrait".contentEquals(value)) {
                return PORTRAIT;
            } else if ("landscape".contentEquals(value)) {
                return LANDSCAPE;
            } else if ("both".contentEquals(value)) {
                return BOTH;
            }
            return UNDEFINED;
        }
    }

    public enum LayoutType {
        UNDEFINED, REFLOWABLE, PREPAGINATED;

        public static LayoutType fromValue(String value) {
            if (value == null) {
                return UNDEFINED;
            }
            // Only the hyphenated spelling "pre-paginated" gives PREPAGINATED; "prepaginated"
            // yields UNDEFINED.
            if ("pre-paginated".contentEquals(value)) {
                return PREPAGINATED;
            } else if ("reflowable".contentEquals(value)) {
                return REFLOWABLE;
            }
            return UNDEFINED;
        }
    }

    public enum OrientationLock {
        UNDEFINED, NONE, PORTRAIT, LANDSCAPE, BOTH, AUTO;

        /**
         * The only parser that accepts "auto". An explicit "none" gives NONE, while null or
         * unknown text gives UNDEFINED, so an absent value stays distinct from an explicit one.
         */
        public static OrientationLock fromValue(String value) {
            if (value == null) {
                return UNDEFINED;
            }
            if ("none".contentEquals(value)) {
                return NONE;
            } else if ("portrait".contentEquals(value)) {
                return PORTRAIT;
            } else if ("landscape".contentEquals(value)) {
                return LANDSCAPE;
            } else if ("both".contentEquals(value)) {
                return BOTH;
            } else if ("auto".contentEquals(value)) {
                return AUTO;
            }
            return UNDEFINED;
        }
    }

    public enum ScrollAxis {
        UNDEFINED, NONE, HORIZONTAL, VERTICAL, BOTH;

        /**
         * "vertical" gives VERTICAL and "none" gives NONE, but "diagonal" or null gives UNDEFINED.
         */
        public static ScrollAxis fromValue(String value) {
            if (value == null) {
                return UNDEFINED;
            }
            if ("horizontal".contentEquals(value)) {
                return HORIZONTAL;
            } else if ("vertical".contentEquals(value)) {
                return VERTICAL;
            } else if ("both".contentEquals(value)) {
                return BOTH;
            } else if ("none".contentEquals(value)) {
                return NONE;
            }
            return UNDEFINED;
        }
    }

    public enum ViewportOrientation {
        UNDEFINED, BOTH, LANDSCAPE, PORTRAIT;

        public static ViewportOrientation fromValue(String value) {
            if (value == null) {
                return UNDEFINED;
            }
            if ("landscape".contentEquals(value)) {
                return LANDSCAPE;
            } else if ("portrait".contentEquals(value)) {
                return PORTRAIT;
            } else if ("both".contentEquals(value)) {
                return BOTH;
            }
            return UNDEFINED;
        }
    }

    /**
     * Stores each argument exactly as passed, with no null checks or defaulting; any of the nine
     * may be null.
     */
    public Rendition(SpreadMode spreadMode,
                     PageAlignment pageAlignment,
                     Orientation orientation,
                     ViewportConfig extras,
                     LayoutType layout,
                     OrientationLock orientationLock,
                     ScrollAxis scrollAxis,
                     ViewportOrientation viewportOrientation,
                     LayoutType defaultLayout) {
        this.spreadMode = spreadMode;
        this.pageAlignment = pageAlignment;
        this.orientation = orientation;
        this.extras = extras;
        this.layout = layout;
        this.orientationLock = orientationLock;
        this.scrollAxis = scrollAxis;
        this.viewportOrientation = viewportOrientation;
        this.defaultLayout = defaultLayout;
    }

    public ViewportOrientation getViewportOrientation() {
        return viewportOrientation;
    }

    public ScrollAxis getScrollAxis() {
        return scrollAxis;
    }

    public PageAlignment getPageAlignment() {
        return pageAlignment;
    }

    public OrientationLock getOrientationLock() {
        return orientationLock;
    }

    // defaultLayout takes no part in equality or hashing
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and because the class is final no subclass can make
        // equality one-sided.
        if(this == o) return true;
        if(!(o instanceof Rendition)) return false;
        Rendition that = (Rendition)o;
        // Enum fields compare by identity; extras is the only field compared with equals, and two
        // null extras count as equal.
        return this.spreadMode == that.spreadMode
                && this.pageAlignment == that.pageAlignment
                && this.orientation == that.orientation
                && this.layout == that.layout
                && orientationLock == that.orientationLock
                && scrollAxis == that.scrollAxis
                && viewportOrientation == that.viewportOrientation
                && (this.extras != null ? this.extras.equals(that.extras) : that.extras == null);
    }

    @Override
    public int hashCode() {
        // Enum hashCode is identity-based, so these values can differ between JVM runs and suit
        // only in-memory hashing.
        int res;
        // Folds the eight compared fields in a fixed order: multiply by 7, then XOR in the next
        // field's hash, with null counted as 0. With only spreadMode set and hashing to h, the
        // seven multiplications give h times 823543, wrapping on overflow. Leaving defaultLayout
        // out keeps equal renditions hashing alike.
        res = spreadMode == null ? 0 : spreadMode.hashCode();
        res *= 7;
        res ^= pageAlignment == null ? 0 : pageAlignment.hashCode();
        res *= 7;
        res ^= orientation == null ? 0 : orientation.hashCode();
        res *= 7;
        res ^= extras == null ? 0 : extras.hashCode();
        res *= 7;
        res ^= layout == null ? 0 : layout.hashCode();
        res *= 7;
        res ^= orientationLock == null ? 0 : orientationLock.hashCode();
        res *= 7;
        res ^= scrollAxis == null ? 0 : scrollAxis.hashCode();
        res *= 7;
        res ^= viewportOrientation == null ? 0 : viewportOrientation.hashCode();
        return res;
    }
}
