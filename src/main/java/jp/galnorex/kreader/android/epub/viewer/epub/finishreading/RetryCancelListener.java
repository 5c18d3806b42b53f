package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

/**
 * Holds no state; every click goes to ignoreClickStatic.
 */
public final class RetryCancelListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        FinishReadingActivity.ignoreClickStatic(view);
    }
}
