package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

/**
 * Stateless. True for AnimatedProgressBar items that BookDownloadManager.ProgressTracker.isDetached reports.
 */
public final class SettingsTypePredicate implements Predicate {
    public final boolean test(Object o) {
       return BookDownloadManager.ProgressTracker.isDetached((AnimatedProgressBar) o);
    }
}
