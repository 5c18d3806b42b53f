/*
 * Forwards each click to MyLibraryDisplaySizeActivity.onSmallClick, passing along the activity
 * given at construction so the static handler acts on that instance.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.MyLibraryDisplaySizeActivity;

public final class DisplaySizeThirdClickListener
        implements View.OnClickListener {
    public DisplaySizeThirdClickListener(MyLibraryDisplaySizeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MyLibraryDisplaySizeActivity.onSmallClick(this.activity, view);
    }

    public final MyLibraryDisplaySizeActivity activity;
}
