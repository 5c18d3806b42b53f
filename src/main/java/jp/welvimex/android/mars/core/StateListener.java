package jp.welvimex.android.mars.core;

/**
 * ページおよびページ列の状態変更通知を受け取るインターフェースです。
 *
 */
public interface StateListener {
    /**
     * ページおよびページ列の状態変更時に呼び出されます。
     *@param ready ページおよびページ列の状態
     */
    void onStateChanged(boolean ready);
}
