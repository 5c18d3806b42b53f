/*
 * Forwards each click to NewSetClickListener.ignoreClick, passing the clicked view.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class PreferenceClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        NewSetClickListener.ignoreClick(v);
    }
}
