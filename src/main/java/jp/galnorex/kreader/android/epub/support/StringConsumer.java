package jp.galnorex.kreader.android.epub.support;

import java.util.function.Consumer;

public final class StringConsumer implements Consumer<String> {
    @Override
    public final void accept(final String aItemID) {
        // Each accepted item ID has its progress tracker released through BookDownloadManager.
        BookDownloadManager.removeProgressTracker(aItemID);
    }
}
