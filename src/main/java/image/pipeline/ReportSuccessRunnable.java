/*
 * Carries a finished load's listener, level, URL, result size and fallback level, so that
 * TileLoader.callOnLoadSucceeded receives all five together on the thread that runs it.
 */
package image.pipeline;

public final class ReportSuccessRunnable implements Runnable {
    public final TileLoader listener;
    public final ImageSize level;
    public final String url;
    public final Size result;
    public final ImageSize fallbackLevel;

    public ReportSuccessRunnable(
            TileLoader listener,
            ImageSize level,
            String url,
            Size result,
            ImageSize fallbackLevel) {
        this.listener = listener;
        this.level = level;
        this.url = url;
        this.result = result;
        this.fallbackLevel = fallbackLevel;
    }

    /**
     * Arguments go over in constructor order, so nothing is recomputed at delivery time.
     */
    @Override
    public final void run() {
        TileLoader.callOnLoadSucceeded(
                this.listener, this.level, this.url, this.result, this.fallbackLevel);
    }
}
