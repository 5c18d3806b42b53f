package jp.welvimex.android.mars.core;

/**
 * Reflowable show policy.
 */
public enum ReflowableShowPolicy {

    /**
     * Never show reflowable page.
     */
    NONE,

    /**
     * Shows reflowable page if both pages are reflowable.
     */
    SHOW_IF_BOTH_REFLOWABLE,

    /**
     * Declared last, so its ordinal is 2.
     */
    SHOW;
}
