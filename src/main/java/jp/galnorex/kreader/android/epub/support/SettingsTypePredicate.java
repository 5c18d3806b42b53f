package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

/**
 * Stateless. True for QueuedProgressBar items that BookDownloadManager.Filters.isDetached reports.
 */
public final class SettingsTypePredicate implements Predicate {
    public final boolean test(Object o) {
       return BookDownloadManager.Filters.isDetached((QueuedProgressBar) o);
    }
}
