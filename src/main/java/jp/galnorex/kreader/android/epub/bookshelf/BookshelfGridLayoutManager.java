/*
 * Grid layout manager for the bookshelf. It behaves like GridLayoutManager, except that an
 * IndexOutOfBoundsException thrown while laying out children is logged instead of propagated.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookshelfGridLayoutManager extends GridLayoutManager {

    public BookshelfGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public BookshelfGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // When the exception is caught, that layout pass ends early with only a log entry; nothing
        // is rethrown.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            KReaderLog.error("Inconsistency detected. Invalid view holder adapter positionViewHolder");
        }
    }
}
