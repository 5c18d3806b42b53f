/*
 * Forwards each app bar offset change to the activity's static handler, together with the layout
 * and its current vertical offset in pixels as the library reports them.
 */
package ui.additionalbook.listeners;

import com.google.android.material.appbar.AppBarLayout;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public final AdditionalBookListActivity activity;

    public AppBarOffsetListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        AdditionalBookListActivity.invokeAppBarOffset(this.activity, appBarLayout, offset);
    }
}
