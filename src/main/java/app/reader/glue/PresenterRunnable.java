/*
 * A Runnable that passes its presenter to the static TutorialDialog.runRefreshLayout when run, so
 * the call can be posted.
 */
package app.reader.glue;

public final class PresenterRunnable implements Runnable {
    public final TutorialDialog presenter;

    public PresenterRunnable(TutorialDialog presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        TutorialDialog.runRefreshLayout(presenter);
    }
}
