/*
 * Holds a NewSetClickListener and an InputDialog given at construction, and on each click passes
 * both, along with the clicked view, to the static NewSetClickListener.dispatchRename.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.InputDialog;

public final class PreferenceItemClickListener implements View.OnClickListener {

    public final NewSetClickListener owner;
    public final InputDialog widget;

    public PreferenceItemClickListener(NewSetClickListener owner, InputDialog widget) {
        this.owner = owner;
        this.widget = widget;
    }

    @Override
    public final void onClick(View v) {
        NewSetClickListener.dispatchRename(this.owner, this.widget, v);
    }
}
