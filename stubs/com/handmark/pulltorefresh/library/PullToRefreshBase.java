package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library, which no package registry serves; written from the
 * app's calls. A vertical layout: a header label above the refreshable view. Dragging down while
 * the refreshable view is at its top pulls the header out; releasing past the header's full height
 * refreshes, until the app calls x() (the library's onRefreshComplete).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only two modes exist here, unlike the library, which can also pull from the end or from both
     * ends.
     */
    public enum Mode { DISABLED, PULL_FROM_START }

    public enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING }

    public enum Orientation { VERTICAL }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    /** The header's texts and icon. */
    public final class LoadingLayoutProxy {
        CharSequence pullLabel = "Pull to refresh";
        CharSequence releaseLabel = "Release to refresh";
        CharSequence refreshingLabel = "Loading...";

        /**
         * The drawable sits left of the label and never spins or animates while refreshing, unlike
         * the library's loading layout.
         */
        public void setLoadingDrawable(Drawable drawable) {
            header.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        public void setPullLabel(CharSequence label) {
            pullLabel = label;
        }

        public void setReleaseLabel(CharSequence label) {
            releaseLabel = label;
        }

        public void setRefreshingLabel(CharSequence label) {
            refreshingLabel = label;
        }
    }

    // Half of the finger's travel moves the header.
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final TextView header;
    private final int headerHeight;
    private final int touchSlop;
    private final LoadingLayoutProxy loadingLayout = new LoadingLayoutProxy();
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private OnRefreshListener<T> refreshListener;
    private OnPullEventListener<T> pullEventListener;
    private float downY;
    private boolean beingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public abstract Orientation getPullToRefreshScrollDirection();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayout;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final State getState() {
        return state;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public final void setOnPullEventListener(OnPullEventListener<T> listener) {
        pullEventListener = listener;
    }

    /** Ends a refresh: the header goes back and the state to RESET. */
    public final void x() {
        if (state != State.RESET) {
            setHeaderHeight(0);
            setState(State.RESET);
        }
    }

    final void setState(State newState) {
        state = newState;
        if (newState == State.PULL_TO_REFRESH) {
            header.setText(loadingLayout.pullLabel);
        } else if (newState == State.RELEASE_TO_REFRESH) {
            header.setText(loadingLayout.releaseLabel);
        } else if (newState == State.REFRESHING) {
            header.setText(loadingLayout.refreshingLabel);
        }
        if (pullEventListener != null) {
            pullEventListener.onPullEvent(this, newState, mode);
        }
    }

    private boolean isReadyForPull() {
        return mode != Mode.DISABLED && state != State.REFRESHING && !refreshableView.canScrollVertically(-1);
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        params.height = height;
        header.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return startsDrag(event);
    }

    private boolean startsDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the downward distance is tested; the library also requires it to exceed the
                // sideways movement.
                if (!beingDragged && event.getY() - downY > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                }
                break;
            default:
                beingDragged = false;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The same test as onInterceptTouchEvent's starts a drag when no child took the touch.
        if (!beingDragged && !startsDrag(event)) {
            return event.getActionMasked() == MotionEvent.ACTION_DOWN && isReadyForPull();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int distance = Math.max(0, (int) ((event.getY() - downY) / FRICTION));
                setHeaderHeight(distance);
                State pulled = distance >= headerHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
                if (pulled != state) {
                    setState(pulled);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // Unlike the library, a release past the threshold refreshes even with no listener
                // set, and the state stays REFRESHING until x() is called.
                if (state == State.RELEASE_TO_REFRESH) {
                    setHeaderHeight(headerHeight);
                    setState(State.REFRESHING);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else {
                    x();
                }
                return true;
            default:
                return true;
        }
    }
}
