package com.handmark.pulltorefresh.library;

/**
 * Stand-in (see PullToRefreshBase): reports a fling that runs past the top of the list.
 */
public final class OverscrollHelper {

    private OverscrollHelper() {
    }

    public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY, boolean isTouchEvent) {
        // A drag past the top is a pull, handled by the view itself; a fling only bounces.
        if (!isTouchEvent && scrollY + deltaY < 0 && view.getMode() != PullToRefreshBase.Mode.DISABLED
                && view.getState() == PullToRefreshBase.State.RESET) {
            view.setState(PullToRefreshBase.State.OVERSCROLLING);
            view.setState(PullToRefreshBase.State.RESET);
        }
    }
}
