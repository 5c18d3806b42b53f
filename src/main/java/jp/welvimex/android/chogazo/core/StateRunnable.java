package jp.welvimex.android.chogazo.core;

/**
 * Runnable that hands the stored view, layout and state to PageView.dispatchStatus when run.
 */
public final class StateRunnable implements Runnable {

    public final PageView view;

    public final PageLayout2 layout;

    public final PageView.ViewState state;

    public StateRunnable(PageView view, PageLayout2 layout, PageView.ViewState state) {
        this.view = view;
        this.layout = layout;
        this.state = state;
    }

    @Override
    public void run() {
        PageView.dispatchStatus(view, layout, state);
    }
}
