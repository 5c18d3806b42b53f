package jp.welvimex.android.mars.core;

/**
 * 画面向きを表します。
 *
 */
public enum Orientation {
    /** 縦向き。 */
    PORTRAIT,
    /** 横向き。 */
    LANDSCAPE;
}
