/*
 * Enumerates which axes scrolling moves along: none, horizontal, vertical or both.
 */
package jp.welvimex.android.chogazo.core;

/**
 * スクロール方向を表す列挙型
 */
public enum ScrollDirection {
    NONE,
    HORIZONTAL,
    VERTICAL,
    BOTH
}
