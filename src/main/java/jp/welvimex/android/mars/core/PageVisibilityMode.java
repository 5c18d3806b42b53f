package jp.welvimex.android.mars.core;

/**
 * Page visibility mode.
 */
public enum PageVisibilityMode {

    HIDDEN,

    /**
     * Declared second, so its ordinal is 1 and HIDDEN's is 0.
     */
    SHOWN_AS_NORMAL_PAGES;
}
