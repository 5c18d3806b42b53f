/*
 * Forwards each click to ApplicationPreferenceActivity.invokeLoginRequested with the activity
 * supplied at construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

public final class ApplicationPrefClickListenerF implements View.OnClickListener {

    /**
     * Final, so a listener instance serves only the one activity passed to its constructor.
     */
    public final ApplicationPreferenceActivity activity;

    public ApplicationPrefClickListenerF(ApplicationPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ApplicationPreferenceActivity.invokeLoginRequested(
            activity,
            v
        );
    }
}
