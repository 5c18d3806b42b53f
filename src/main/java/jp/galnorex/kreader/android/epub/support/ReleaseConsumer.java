/*
 * A Consumer that calls onReset on each BookDownloadManager.ProgressListener passed to accept.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Consumer;

public final class ReleaseConsumer implements Consumer {

    @Override
    public final void accept(Object obj) {
        ((BookDownloadManager.ProgressListener) obj).onReset();
    }
}
