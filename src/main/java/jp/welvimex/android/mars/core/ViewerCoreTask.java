/*
 * Runnable that, when run, passes its captured registry and page index to the static
 * CallbackRegistry.sendRequest.
 */
package jp.welvimex.android.mars.core;

public final class ViewerCoreTask implements Runnable {

    public final ViewerCore.CallbackRegistry viewer;

    public final int pageIndex;

    public ViewerCoreTask(ViewerCore.CallbackRegistry viewer, int pageIndex) {
        this.viewer = viewer;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        ViewerCore.CallbackRegistry.sendRequest(viewer, pageIndex);
    }
}
