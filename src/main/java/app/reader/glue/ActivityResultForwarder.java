/*
 * Receives an activity result and forwards it to BookshelfAddController.handleForwardedResultFor
 * with the controller and base activity captured at construction.
 */
package app.reader.glue;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public final class ActivityResultForwarder implements ActivityResultCallback {
    public final BookshelfAddController readingController;
    public final KreaderBaseActivity dialog;

    public ActivityResultForwarder(BookshelfAddController readingController, KreaderBaseActivity dialog) {
        this.readingController = readingController;
        this.dialog = dialog;
    }

    @Override
    public final void onActivityResult(Object o) {
        // The untyped callback value is cast to ActivityResult, so this forwarder only works where
        // the launcher delivers an ActivityResult; any other type throws ClassCastException.
        BookshelfAddController.handleForwardedResultFor(readingController, dialog, (ActivityResult)o);
    }
}
