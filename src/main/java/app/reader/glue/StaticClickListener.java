/*
 * Stateless click listener that passes every clicked view to
 * FinishReadingActivity.ignoreClickStatic.
 */
package app.reader.glue;

import android.view.View;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

public final class StaticClickListener implements View.OnClickListener {
    /**
     * Because there are no fields, one instance can serve any number of views.
     */
    public StaticClickListener() { }
    @Override
    public final void onClick(View view) {
        FinishReadingActivity.ignoreClickStatic(view);
    }
}
