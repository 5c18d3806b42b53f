/*
 * Six font family choices, from STANDARD through SERIF to FIXED.
 */
package jp.welvimex.android.mars.core;

public enum FontFamily {

    STANDARD,
    SERIF,
    SANS_SERIF,
    CURSIVE,
    FANTASY,
    FIXED
}
