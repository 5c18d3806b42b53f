/*
 * Runs the shared book and shelf update of UpdateBooksTask on the serial executor and keeps a
 * non-cancelable wait dialog up while it works. When the skin list is requested, the skin scan
 * reports to a sync callback built from the BookListActivity that started the task.
 */
package app.db;

import app.sync.BookDownloader;
import app.sync.SkinScanner;

import android.app.Activity;

import java.util.Map;

import jp.galnorex.kreader.android.epub.books.BookListActivity;

import app.dialog.WaitDialog;

public class BookListUpdateTask extends UpdateBooksTask {
    protected BookListUpdateTask(boolean updateBooks, boolean updateShelves,
            Activity a, boolean forDialog, boolean openShelfList,
            Map checkTarget, Map targetMap, Map extraMap) {
        super(updateBooks, updateShelves, a, openShelfList,
                checkTarget, targetMap, extraMap);
    }

    public static void start(boolean updateBooks, boolean updateShelves,
            Activity a, boolean forDialog, boolean openShelfList,
            Map checkTarget, Map targetMap, Map extraMap) {
        // Same precondition as the base start method: a book update needs checkTarget, because the
        // base class passes it on to the update request.
        if ((updateBooks && checkTarget == null)) {
            throw new IllegalArgumentException("When update book, \"checkTarget\" not  be NULL!!");
        }
        // Unlike the base start method, this queues the task with executeSerially.
        new BookListUpdateTask(
                updateBooks, updateShelves, a, forDialog, openShelfList,
                checkTarget, targetMap, extraMap).executeSerially();
    }

    @Override
    protected void openSkinList() {
        // The activity must be a BookListActivity; any other type makes this cast throw
        // ClassCastException.
        BookDownloader.DownloadListener l =
                BookListActivity.createSyncCallback((BookListActivity)activity);
        new SkinScanner(l).scanInBackground(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Storing the dialog in the inherited field lets showResult dismiss it once the background
        // work ends. Marking it non-cancelable keeps the back key from closing it early.
        dialog = new WaitDialog(activity, 2131755256);
        dialog.setCancelable(false);
        dialog.show();
    }
}
