package app.reader.glue;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ShelfBookMapBuilder;

/**
 * Defers ShelfBookMapBuilder.notifyFailure until run. Callback and result are final and fixed
 * when the runnable is built.
 */
public final class ResultCompleteRunnable implements Runnable {
    public final BookshelfAddController.ResultCallback callback;
    public final BookshelfAddController.ShelfResult result;

    public ResultCompleteRunnable(BookshelfAddController.ResultCallback callback,
            BookshelfAddController.ShelfResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        ShelfBookMapBuilder.notifyFailure(callback, result);
    }
}
