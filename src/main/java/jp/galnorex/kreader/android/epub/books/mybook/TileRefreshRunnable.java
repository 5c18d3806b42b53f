package jp.galnorex.kreader.android.epub.books.mybook;

/**
 * Wraps MyBookItemView.updateTitleLines for one view, so it can be posted and run later.
 */
public final class TileRefreshRunnable implements Runnable {
    public final MyBookItemView itemView;

    public TileRefreshRunnable(MyBookItemView myBookItemView) {
        this.itemView = myBookItemView;
    }

    @Override
    public final void run() {
        MyBookItemView.updateTitleLines(this.itemView);
    }
}
