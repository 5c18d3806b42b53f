package jp.welvimex.android.mars.core;

/*
 * ライフサイクルのインタフェース。
 */
interface Lifecycle {
    /** 初期化 */
    void init();
    /** リリース */
    void release();
    /** 更新 */
    void update();
    /** 描画 */
    void draw();
}
