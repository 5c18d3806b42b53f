/*
 * Starts a shelf page load each time its view is attached to a window. It queues a LoadPagesTask
 * on the shared DispatcherPool, and that task reads the activity, adapter, shelf id, group and
 * drag view captured here. Detaching does nothing, so a queued load still runs.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.widget.DragView;

class PageLoadAttachListener implements View.OnAttachStateChangeListener {

    final BookshelfViewPagerActivity activity;
    final BookshelfAdapter4 adapter;
    final long shelfId;
    final BookshelfViewGroup group;
    final DragView dragView;

    PageLoadAttachListener(BookshelfViewPagerActivity activity, BookshelfAdapter4 adapter, long shelfId, BookshelfViewGroup group, DragView dragView) {
        this.activity = activity;
        this.adapter = adapter;
        this.shelfId = shelfId;
        this.group = group;
        this.dragView = dragView;
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        Runnable task = new LoadPagesTask(this);
        // Every attach queues a new load, and earlier loads are not cancelled.
        DispatcherPool.getInstance().execute(task);
    }
}
