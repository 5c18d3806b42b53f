/*
 * Forwards each click to UnReadingFinishIconVisibleActivity.onCloseClick with the activity
 * supplied at construction and the clicked view.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.UnReadingFinishIconVisibleActivity;

public final class UnreadFinishIconClickListener implements View.OnClickListener {

    /**
     * Final, so a listener serves only its constructor's activity.
     */
    public final UnReadingFinishIconVisibleActivity activity;

    public UnreadFinishIconClickListener(UnReadingFinishIconVisibleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        UnReadingFinishIconVisibleActivity.onCloseClick(activity, v);
    }
}
