/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks through a gesture
 * detector; subclasses decide what an item click does. Both touch hooks feed every event to the
 * detector, whose handler finds the child under the touch and passes its ViewHolder on. Long
 * presses are filtered by shouldHandle, while taps are not.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.books.mybook.BookListItemView4;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookItemView;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public abstract class GestureRecyclerListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;
    private final GestureDetectorCompat gestureDetector;

    public GestureRecyclerListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureHandler());
    }

    // In MyBookListActivity, only touches inside the item's sticky view are handled.
    private boolean shouldHandle(MotionEvent e, View child) {
        final boolean isTarget = recyclerView.getContext() instanceof MyBookListActivity;
        if (isTarget) {
            if (child instanceof MyBookItemView) {
                // Raw screen coordinates are passed here, unlike the RecyclerView-relative getX
                // and getY used to find the child.
                return LayoutUtils.isPointInView(child.findViewById(R.id.sticky), e.getRawX(), e.getRawY());
            } else if (child instanceof BookListItemView4) {
                return LayoutUtils.isPointInView(child.findViewById(R.id.sticky), e.getRawX(), e.getRawY());
            }
        }
        // Any other host or item view type accepts the gesture.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false never takes over the touch stream, so the RecyclerView keeps scrolling
        // normally while the detector still sees every event.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // No-op.
    }

    public abstract void onItemClick(RecyclerView.ViewHolder holder);

    public abstract void onItemLongClick(RecyclerView.ViewHolder holder);

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                onItemClick(holder);
                return true;
            }
            // The tap is consumed even when it lands between items, and taps skip the sticky-view
            // filter.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                boolean shouldHandle = shouldHandle(e, child);
                // For example, in MyBookListActivity a long press on a MyBookItemView outside its
                // sticky view is dropped.
                if (shouldHandle) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    onItemLongClick(holder);
                }
            }
        }
    }

}
