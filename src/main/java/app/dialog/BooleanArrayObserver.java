/*
 * Lifecycle observer that casts each emitted value to a boolean array and hands it, with the
 * dialog captured at construction, to the follow-update handler.
 */
package app.dialog;

import androidx.lifecycle.Observer;

public final class BooleanArrayObserver implements Observer {
    public final jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog owner;

    public BooleanArrayObserver(jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog obj) {
        this.owner = obj;
    }

    @Override
    public final void onChanged(Object obj) {
        jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog.onFollowUpdated(owner, (boolean[]) obj);
    }
}
