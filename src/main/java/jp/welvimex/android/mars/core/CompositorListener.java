package jp.welvimex.android.mars.core;

/**
 * コンポジターからのコールバックインタフェース。
 */
@PageTarget
interface CompositorListener {
    /**
     * レンダリングの開始時に呼び出されます。
     */
    void onStartRendering();
    /**
     * レンダリングの終了時に呼び出されます。
     */
    void onFinishRendering();
}
