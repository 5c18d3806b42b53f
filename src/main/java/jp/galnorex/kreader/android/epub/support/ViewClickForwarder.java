/*
 * Sends a view click to CacheMigrator.onCancelClick, passing the CacheMigrator given at
 * construction and the clicked view.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;

/**
 * {@link View.OnClickListener} forwarding onto
 * {@link CacheMigrator#onCancelClick(CacheMigrator, android.view.View)}.
 */
public final class ViewClickForwarder implements View.OnClickListener {
    /**
     * Fixed at construction.
     */
    public final CacheMigrator target;

    public ViewClickForwarder(CacheMigrator target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        CacheMigrator.onCancelClick(target, view);
    }
}
