/*
 * Click listener that forwards each click, with the clicked view, to
 * FinishReadingActivity.showAuthorDialogStatic, together with the activity, flag and text fixed at
 * construction.
 */
package app.reader.glue;

import android.view.View;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final FinishReadingActivity activity;
    public final boolean flag;
    public final String text;

    public ActionClickListener(FinishReadingActivity activity, boolean flag, String text) {
        this.activity = activity;
        this.flag = flag;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the three stored values.
        FinishReadingActivity.showAuthorDialogStatic(activity, flag, text, view);
    }
}
