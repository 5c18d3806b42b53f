package jp.welvimex.android.mars.core;

/**
 * Hears when a page render that was asked for ends or is given up.
 */
public interface RenderListener {
    void onRenderFinished();

    void onRenderCancelled();
}
