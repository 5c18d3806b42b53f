package jp.welvimex.android.mars.core;

/*
 * 処理が終了した結果を表します。
 */
enum TransitionResult {
    /**
     * 正常終了。
     */
    PASS,
    /**
     * 再開始。
     */
    RESTART,
    /**
     * 取消。
     */
    CANCEL,
}
