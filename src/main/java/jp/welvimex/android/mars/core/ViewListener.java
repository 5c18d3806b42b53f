package jp.welvimex.android.mars.core;

import java.util.List;

/**
 * 画面のライフサイクルの通知を受け取るインターフェースです。
 */
public interface ViewListener {
    /**
     * 初期化完了時に呼び出されます。
     */
    void onOpen();
    /**
     * 終了する際に呼び出されます。
     */
    void onClose();
    /**
     * 画面が非表示になる際に呼び出されます。
     */
    void onHide();
    /**
     * 画面が表示される際に呼び出されます。
     */
    void onShow();
    /**
     * 休止する際に呼び出されます。
     */
    void onPause();
    /**
     * 休止から戻る際に呼び出されます。
     */
    void onResume();
    /**
     * ページ内容が置き換わるときに呼び出されます。
     *
     *@param index 新しいページ内容での現在ページindex
     *@param nextPages 新しいページ内容のリスト
     */
    void onPagesUpdated(int index, List nextPages);
    /**
     * 処理が全て終了したことを通知します。
     */
    void onFinish();
    /**
     * リセットが必要になった場合に呼び出されます。
     */
    void onReset();
}
