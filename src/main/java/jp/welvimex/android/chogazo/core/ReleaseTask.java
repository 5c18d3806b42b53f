package jp.welvimex.android.chogazo.core;

/**
 * Runnable that hands the stored manager and tiles to PageView.dispatchLoadTextures when run.
 */
public final class ReleaseTask implements Runnable {

    public final PageView manager;
    public final CountedBitmap[] tiles;

    public ReleaseTask(PageView manager, CountedBitmap[] tiles) {
        this.manager = manager;
        this.tiles = tiles;
    }

    @Override
    public final void run() {
        PageView.dispatchLoadTextures(manager, tiles);
    }
}
