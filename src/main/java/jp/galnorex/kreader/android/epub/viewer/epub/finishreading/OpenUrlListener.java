/*
 * Click listener that fixes a ShareListener and a URL string when built and, on each click, passes
 * both with the clicked view to the static ShareListener.forwardOpenUrl.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

public final class OpenUrlListener implements View.OnClickListener {
    public final ShareListener shareListener;
    public final String url;

    public OpenUrlListener(ShareListener shareListener, String url) {
        this.shareListener = shareListener;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        ShareListener.forwardOpenUrl(this.shareListener, this.url, view);
    }
}
