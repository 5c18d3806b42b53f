/*
 * A RelativeLayout that only stores state for other code: a ShelfDividerDecoration, a series id
 * and a detail book position, each kept through a plain getter and setter. It changes no layout or
 * drawing behaviour.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BookshelfViewGroup extends RelativeLayout {

    private ShelfDividerDecoration bookshelfItemDecoration;

    /**
     * Both int fields start at -1 and keep it until their setter is called, so -1 reads as not
     * set.
     */
    private int showingSeriesId = -1;

    private int detailBookPosition = -1;

    public BookshelfViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    public ShelfDividerDecoration getBookshelfItemDecoration() {
        return bookshelfItemDecoration;
    }
    public int getDetailBookPosition() {
        return detailBookPosition;
    }
    public int getShowingSeriesId() {
        return showingSeriesId;
    }
    public void setBookshelfItemDecoration(ShelfDividerDecoration bookshelfItemDecoration) {
        this.bookshelfItemDecoration = bookshelfItemDecoration;
    }
    public void setDetailBookPosition(int detailBookPosition) {
        this.detailBookPosition = detailBookPosition;
    }
    public void setShowingSeriesId(int showingSeriesId) {
        this.showingSeriesId = showingSeriesId;
    }


}
