/*
 * Enumerates three alignment modes; the constants carry no data or behavior.
 */
package jp.welvimex.android.mars.core;

/**
 * 配置モードを表す列挙型
 * 
 */
public enum AlignMode {
    CENTER,
    WIDTH,
    HEIGHT,
}
