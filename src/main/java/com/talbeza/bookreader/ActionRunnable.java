/*
 * Runnable that, when run, passes the manager it was built with to
 * PageOverlayManager.runCollectUnused.
 */
package com.talbeza.bookreader;

public final class ActionRunnable implements Runnable {
    public final PageOverlayManager owner;

    public ActionRunnable(PageOverlayManager owner) {
        this.owner = owner;
    }

    public final void run() {
        PageOverlayManager.runCollectUnused(owner);
    }
}
