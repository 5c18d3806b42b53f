package jp.welvimex.android.mars.core;

/*
 * 処理。
 */
interface Action {
    /** 処理の実行 */
    void execute();
}
