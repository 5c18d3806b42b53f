/*
 * Defers a call to the static StickyHeaderController.updateSecondaryHeader. When run, it uses the
 * controller and adapter captured at construction, so it sees the adapter's state at run time, not
 * at creation.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class MyBookSectionRunnable implements Runnable {
    public final BookListAdapter adapter;
    public final StickyHeaderController controller;

    public MyBookSectionRunnable(StickyHeaderController controller, BookListAdapter adapter) {
        this.controller = controller;
        this.adapter = adapter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StickyHeaderController.updateSecondaryHeader(this.controller, this.adapter);
    }
}
