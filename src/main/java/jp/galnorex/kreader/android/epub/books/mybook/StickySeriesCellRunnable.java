/*
 * Holds one sticky series cell so that running this later calls
 * StickySeriesBookListCell.onSyncHeight on that cell.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class StickySeriesCellRunnable implements Runnable {
    public final StickySeriesBookListCell cell;

    public StickySeriesCellRunnable(StickySeriesBookListCell cell) {
        this.cell = cell;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StickySeriesBookListCell.onSyncHeight(this.cell);
    }
}
