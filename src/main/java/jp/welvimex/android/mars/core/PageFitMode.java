package jp.welvimex.android.mars.core;

/**
 * How a fixed-layout spread is fitted to the view.
 */
public enum PageFitMode {
    FILL_EACH_HALF,
    EQUAL_SCALE,
    JOIN_CENTER
}
