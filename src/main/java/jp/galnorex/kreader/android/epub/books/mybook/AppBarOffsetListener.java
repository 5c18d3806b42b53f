package jp.galnorex.kreader.android.epub.books.mybook;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Receives app bar offset changes through onOffsetChanged and forwards each offset to
 * refreshAppBarLayout on the captured activity.
 */
public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public final MyBookListActivity activity;

    public AppBarOffsetListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        MyBookListActivity.refreshAppBarLayout(this.activity, appBarLayout, offset);
    }
}
