package jp.welvimex.android.chogazo.core;

/**
 * Runnable wrapper that passes its tile array to PageView.dispatchReleaseTextures when run.
 */
public final class RecycleTask implements Runnable {

    public final CountedBitmap[] tiles;

    public RecycleTask(CountedBitmap[] tiles) {
        this.tiles = tiles;
    }

    @Override
    public final void run() {
        PageView.dispatchReleaseTextures(tiles);
    }
}
