package jp.welvimex.android.mars.core;

/**
 * コントローラインタフェース。
 * 開始と停止とをサポートします。
 */
interface Controller {
    /**
     * リスナーの設定。
     * @param on リスナー。
     */
    void setListener(ViewerRenderer on);

    /** 開始 */
    void start();
    
    /** 停止 */
    void stop();

    /**
     * 処理結果の取得。
     * @return 処理結果。
     */
    TransitionResult getResult();
}
