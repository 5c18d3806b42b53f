/*
 * Forwards a View click to the follow author dialog's static negative handler, passing the dialog
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class FollowAuthorNegativeClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog owner;

    public FollowAuthorNegativeClickListener(jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog obj) {
        this.owner = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog.onNegativeClick(owner, view);
    }
}
