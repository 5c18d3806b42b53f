/*
 * Sends every view click to CacheMigrator.ignoreClick, passing only the clicked view; it holds no
 * state.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;

/**
 * Click listener forwarding onto {@link CacheMigrator#ignoreClick(android.view.View)}.
 */
public final class ViewClickHandler implements android.view.View.OnClickListener {
    @Override
    public void onClick(View v) {
        CacheMigrator.ignoreClick(v);
    }
}
