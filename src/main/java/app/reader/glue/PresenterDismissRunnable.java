/*
 * A Runnable that passes its presenter to the static TutorialDialog.runEnableCancel when run, so
 * the call can be posted.
 */
package app.reader.glue;

public final class PresenterDismissRunnable implements Runnable {
    public final TutorialDialog presenter;

    public PresenterDismissRunnable(TutorialDialog presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        TutorialDialog.runEnableCancel(presenter);
    }
}
