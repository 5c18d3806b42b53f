/*
 * Enumerates the three page drawing modes; the constants carry no behavior themselves.
 */
package jp.welvimex.android.mars.core;

/**
 * 描画モードを表す列挙型
 * 
 */
public enum PageRenderer {
    FILL_EACH_HALF,
    EQUAL_SCALE,
    JOIN_CENTER,
}
