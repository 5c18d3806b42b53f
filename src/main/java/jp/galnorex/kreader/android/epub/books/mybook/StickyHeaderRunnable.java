package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

public final class StickyHeaderRunnable implements Runnable {
    public final StickyHeaderController controller;
    public final List viewPositions;
    public final List trees;
    public final BookListAdapter adapter;

    /**
     * Holds the positions and trees as they were when posted, so updateHeader binds that snapshot.
     */
    public StickyHeaderRunnable(StickyHeaderController controller, List viewPositions, List trees, BookListAdapter adapter) {
        this.controller = controller;
        this.viewPositions = viewPositions;
        this.trees = trees;
        this.adapter = adapter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StickyHeaderController.updateHeader(this.controller, this.viewPositions, this.trees, this.adapter);
    }
}
