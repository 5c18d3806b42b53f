/*
 * Forwards each click to ApplicationPreferenceActivity.invokeDataSync with the activity supplied
 * at construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

public final class ApplicationPrefClickListenerH implements View.OnClickListener {

    /**
     * Stored as given by the constructor, with no checks, and never reassigned.
     */
    public final ApplicationPreferenceActivity activity;

    public ApplicationPrefClickListenerH(ApplicationPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ApplicationPreferenceActivity.invokeDataSync(activity, v);
    }
}
