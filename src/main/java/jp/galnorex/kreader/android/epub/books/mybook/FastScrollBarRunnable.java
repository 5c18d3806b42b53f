package jp.galnorex.kreader.android.epub.books.mybook;

/**
 * Calls FastScrollBar.startFadeOut on the captured bar. Post it to defer the fade.
 */
public final class FastScrollBarRunnable implements Runnable {
    public final FastScrollBar scrollBar;

    public FastScrollBarRunnable(FastScrollBar fastScrollBar) {
        this.scrollBar = fastScrollBar;
    }

    @Override
    public final void run() {
        FastScrollBar.startFadeOut(this.scrollBar);
    }
}
