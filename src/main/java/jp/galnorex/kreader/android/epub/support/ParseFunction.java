/*
 * Maps each String to a progress tracker via BookDownloadManager.newProgressTracker; non-String
 * input throws ClassCastException.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Function;

public final class ParseFunction implements Function {
    @Override
    public final Object apply(Object o) {
        return BookDownloadManager.newProgressTracker((String) o);
    }
}
