/*
 * Routes a click to the activity's static finish handler and passes along the clicked view
 * unchanged.
 */
package ui.additionalbook.listeners;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class FinishClickListener implements View.OnClickListener {
    public final AdditionalBookListActivity activity;

    public FinishClickListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdditionalBookListActivity.invokeFinish(this.activity, view);
    }
}
