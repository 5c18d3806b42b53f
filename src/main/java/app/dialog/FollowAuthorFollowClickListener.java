/*
 * Forwards a follow click to the follow author dialog's static handler, passing the dialog and
 * activity captured at construction plus the clicked view.
 */
package app.dialog;

import android.view.View;

public final class FollowAuthorFollowClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog owner;
    /**
     * Holds a FragmentActivity despite its name; it is passed through to the handler unchanged.
     */
    public final androidx.fragment.app.FragmentActivity fragment;

    public FollowAuthorFollowClickListener(jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog obj, androidx.fragment.app.FragmentActivity fragment) {
        this.owner = obj;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog.onFollowClick(owner, fragment, view);
    }
}
