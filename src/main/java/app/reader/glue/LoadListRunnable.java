package app.reader.glue;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ShelfBookMapBuilder;

/**
 * Holds its arguments so ShelfBookMapBuilder.dispatchLoad can be called later with the values
 * fixed at construction. The handler is only passed through.
 */
public final class LoadListRunnable implements Runnable {
    public final Context context;
    public final List list;
    public final Handler handler;
    public final BookshelfAddController.ResultCallback callback;

    public LoadListRunnable(Context context, List list, Handler handler,
            BookshelfAddController.ResultCallback callback) {
        this.context = context;
        this.list = list;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ShelfBookMapBuilder.dispatchLoad(context, list, handler, callback);
    }
}
