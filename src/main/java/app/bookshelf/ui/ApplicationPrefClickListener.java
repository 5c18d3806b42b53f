/*
 * Forwards each click to the static ApplicationPreferenceActivity.invokeEmptyOpen with only the
 * clicked view, keeping no state.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

public final class ApplicationPrefClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        ApplicationPreferenceActivity.invokeEmptyOpen(v);
    }
}
