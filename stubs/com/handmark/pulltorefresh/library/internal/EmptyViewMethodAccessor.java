package com.handmark.pulltorefresh.library.internal;

import android.view.View;

/**
 * Stand-in (see PullToRefreshBase): lets the pull-to-refresh layout reach a list's own setEmptyView.
 */
public interface EmptyViewMethodAccessor {

    void setEmptyView(View emptyView);

    void setEmptyViewInternal(View emptyView);
}
