package jp.welvimex.android.chogazo.core;

/**
 * Where a page stands in its spread; DEFAULT leaves it to the layout.
 */
public enum Alignment {
    DEFAULT,
    LEFT,
    RIGHT,
    CENTER
}
