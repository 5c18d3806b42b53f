/*
 * Runnable that keeps a manager and a list and, when run, passes both unchanged to
 * PageOverlayManager.runRelayout.
 */
package com.talbeza.bookreader;

import java.util.List;

public final class BatchRunnable implements Runnable {
    public final PageOverlayManager owner;
    public final List items;

    public BatchRunnable(PageOverlayManager owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    public final void run() {
        PageOverlayManager.runRelayout(owner, items);
    }
}
