package jp.welvimex.android.mars.core;

/**
 * Viewer progress states: BLANK is the starting value, IDLE the settled one.
 */
enum PageState {
    /**
     * Initial state.
     */
    BLANK,

    /**
     * Indicates that a document is loading.
     */
    LOADING,

    /**
     * Indicates that the viewer is internally busy.
     */
    INTERNAL_BUSY,

    /**
     * Indicates that the pages are being formatted.
     */
    FORMATTING,

    /**
     * Indicates that the pages are being counted.
     */
    COUNTING,

    /**
     * Indicates that the viewer is idle.
     */
    IDLE;
}
