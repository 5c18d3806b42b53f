package jp.welvimex.android.mars.core;

/**
 * ページ状態の変更を通知するリスナー。
 */
public interface PagesListener {

    /**
     * ページ状態の変更を通知する。
     *
     * @param pages 変更があったページ状態
     */
    void onPagesChanged(ViewerSettings[] pages);
}
