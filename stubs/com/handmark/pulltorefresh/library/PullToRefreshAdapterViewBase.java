package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Stand-in (see PullToRefreshBase): a pull-to-refresh layout around a list.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /** Shows emptyView below the header while the list has no items. */
    public final void setEmptyView(View emptyView) {
        // Unlike the library, a null view throws here, and a view that already has a parent is
        // left where it is instead of being moved.
        if (emptyView.getParent() == null) {
            addView(emptyView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        T list = getRefreshableView();
        if (list instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) list).setEmptyViewInternal(emptyView);
        } else {
            list.setEmptyView(emptyView);
        }
    }
}
