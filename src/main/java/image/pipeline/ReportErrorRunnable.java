/*
 * Carries a failed load's listener, URL and cause so that TileLoader.callOnLoadFailed receives
 * them on whichever thread runs it.
 */
package image.pipeline;

public final class ReportErrorRunnable implements Runnable {
    public final TileLoader listener;
    public final String url;
    public final Throwable error;

    public ReportErrorRunnable(TileLoader listener, String url, Throwable error) {
        this.listener = listener;
        this.url = url;
        this.error = error;
    }

    @Override
    public final void run() {
        TileLoader.callOnLoadFailed(this.listener, this.url, this.error);
    }
}
