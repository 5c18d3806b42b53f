/*
 * Listens for the status of one book entry. Results close the activity's dialog when every result
 * is NO_ENTRY and refresh its data otherwise. States start a download with reading requested.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;
import app.subscription.CourseStatusManager;

import java.util.HashMap;

class LoadCallback implements CourseStatusManager.StatusListener {
    final MyBookListActivity listActivity;
    final BookInfoSource entry;

    LoadCallback(MyBookListActivity activity, BookInfoSource entry) {
        this.listActivity = activity;
        this.entry = entry;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        CourseStatusManager utils = new CourseStatusManager();
        boolean allNoEntry = utils.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY);

        if (allNoEntry) {
            listActivity.dismissDialog();
        } else {
            listActivity.refreshData();
        }
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        // The entry's getVersion value is passed as the id argument of startBookDownload; true is
        // the start-reading flag.
        listActivity.startBookDownload(entry.getVersion(), true);
    }
}
