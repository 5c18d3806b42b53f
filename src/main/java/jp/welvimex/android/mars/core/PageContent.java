package jp.welvimex.android.mars.core;

import java.util.List;

interface PageContent {

    /**
     * スプレッドのリストを返します。
     */
    List getSpreads();

    /**
     * コンテントの幅を返します。
     */
    float getWidth();

    /**
     * コンテントの高さを返します。
     */
    float getHeight();

    /**
     * PageBlender calls this after binding its render target and surface.
     */
    void render();
}
