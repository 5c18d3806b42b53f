package jp.galnorex.kreader.android.epub.books.mybook;

/**
 * Keeps the loading thread and the flag fixed at construction, so finishLoad gets those same
 * values whenever run is called.
 */
public final class FlagTaskRunnable implements Runnable {
    public final MyBookListActivity.LoadingThread owner;
    public final boolean flag;

    public FlagTaskRunnable(MyBookListActivity.LoadingThread loadingThread, boolean flag) {
        this.owner = loadingThread;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.owner.finishLoad(this.flag);
    }
}
