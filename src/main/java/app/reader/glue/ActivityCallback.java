/*
 * Adapts BookshelfAddController.ResultCallback so that each shelf result is passed to
 * FinishReadingActivity.handleFinishActionStatic, together with the activity and context captured
 * when the callback was built.
 */
package app.reader.glue;

import android.content.Context;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

public final class ActivityCallback implements BookshelfAddController.ResultCallback {
    public final FinishReadingActivity activity;
    public final Context context;

    public ActivityCallback(FinishReadingActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onResult(BookshelfAddController.ShelfResult result) {
        // Every result reaches the static handler unchanged; nothing is filtered here.
        FinishReadingActivity.handleFinishActionStatic(activity, context, result);
    }
}
