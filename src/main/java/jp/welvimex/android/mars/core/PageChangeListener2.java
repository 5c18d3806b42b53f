/*
 * Callback interface for viewer events: document load, password request and close, text search
 * results, page labels and selection, readiness, title, busy status and scroll changes.
 */
package jp.welvimex.android.mars.core;

import java.util.List;

import search.SearchDirection;
import search.SearchScope;

public interface PageChangeListener2 {

    void onDocumentLoaded(String uri);

    void onPasswordRequired(String uri);

    void onDocumentClosed(String uri);

    /**
     * The results list is raw-typed, so its element type is not checked here.
     */
    void onTextSearch(String query, SearchDirection direction, List results, SearchScope scope);

    void onPageLabel(int page, String label);

    void onPageSelected(int page, boolean selected);

    void onReady();

    void onTitle(String title);

    void onStatus(StateListener counter, boolean busy);

    void onScrollChanged(int vertical, boolean immediate);

}
