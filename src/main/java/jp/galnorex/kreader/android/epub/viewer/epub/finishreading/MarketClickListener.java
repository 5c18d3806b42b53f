/*
 * Click listener bound to one ShareListener when built; each click passes that listener and the
 * clicked view to the static ShareListener.forwardMarketClick.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

public final class MarketClickListener implements View.OnClickListener {
    public final ShareListener shareListener;

    public MarketClickListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public final void onClick(View view) {
        ShareListener.forwardMarketClick(this.shareListener, view);
    }
}
