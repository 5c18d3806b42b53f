/*
 * Forwards each click to MyLibraryDisplaySizeActivity.onCloseClick, passing along the activity
 * given at construction so the static handler acts on that instance.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.MyLibraryDisplaySizeActivity;

public final class DisplaySizeClickListener
        implements View.OnClickListener {

    public DisplaySizeClickListener(MyLibraryDisplaySizeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MyLibraryDisplaySizeActivity.onCloseClick(this.activity, view);
    }

    public final MyLibraryDisplaySizeActivity activity;
}
