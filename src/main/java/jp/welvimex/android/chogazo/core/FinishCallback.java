/*
 * Layout listener that answers the layout-ready notification by calling logAndRelayout on its
 * owning PageLayout2.
 */
package jp.welvimex.android.chogazo.core;

public final class FinishCallback implements ImageLayoutManager.LayoutListener {
    public final PageLayout2 owner;

    public FinishCallback(PageLayout2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onLayoutReady() {
        owner.logAndRelayout();
    }
}
