package jp.welvimex.android.mars.core;

/**
 * Hears of a text search on the viewer: cancelled, matches found so far, finished.
 */
public abstract class SearchListener {
    public abstract void onSearchCancelled();

    public abstract void onSearchUpdated();

    public abstract void onSearchCompleted();
}
