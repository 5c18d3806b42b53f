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
     * PageFlipController passes this to the spine shadow as its scale.
     */
    float getScale();

    /**
     * PageFlipController passes this to the spine shadow as its density.
     */
    float getDensity();

    /**
     * PageBlender calls this after binding its render target and surface.
     */
    void render();
}
