/*
 * Lists the screen orientations: landscape, portrait, or both.
 */
package jp.welvimex.android.chogazo.core;

/**
 * 画面の向きを表す列挙型
 */
public enum Orientation {
    BOTH,
    LANDSCAPE,
    PORTRAIT
}
