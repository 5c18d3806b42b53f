package jp.welvimex.android.mars.core;

/**
 * 画面移動の方向を表します。
 *
 */
public enum Direction {
    /** 上ページへの移動。 */
    UP,
    /** 下ページへの移動。 */
    DOWN,
    /** 左ページへの移動。 */
    LEFT,
    /** 右ページへの移動。 */
    RIGHT;
}
