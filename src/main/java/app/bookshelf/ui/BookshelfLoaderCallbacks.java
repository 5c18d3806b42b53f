/*
 * Loads the server time once, then opens the book viewer with a title picked from the reading
 * minutes worked out against that time. start builds the callbacks and starts loader 3.
 * onCreateLoader supplies a ServerTimeLoader, and onLoadFinished passes its result to handleTime,
 * which opens the viewer and destroys the loader.
 */
package app.bookshelf.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Time;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.db.BookshelfStore2;
import app.sync.ServerTimeLoader;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;

public class BookshelfLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    public static void start(LoaderManager loaderManager,
                             final Activity activity,
                             final BookshelfStore2 settings,
                             final BookInfoSource recentBooks,
                             final String title) {

        final BookshelfLoaderCallbacks callbacks =
                new BookshelfLoaderCallbacks(loaderManager, activity, settings, recentBooks, title);

        // forceLoad makes the loader run even when it has no cached result; the id 3 here must
        // match the destroyLoader calls in handleTime.
        loaderManager.initLoader(3, null, callbacks).forceLoad();
    }

    private final LoaderManager loaderManager;
    private final Activity activity;
    private final BookshelfStore2 settings;
    private final BookInfoSource store;
    /**
     * Not final, because handleTime may replace it before opening the viewer.
     */
    private String title;

    private BookshelfLoaderCallbacks(final LoaderManager loaderManager,
                                     final Activity activity,
                                     final BookshelfStore2 settings,
                                     final BookInfoSource recentBooks,
                                     String title) {
        this.loaderManager = loaderManager;
        this.activity = activity;
        this.settings = settings;
        this.store = recentBooks;
        this.title = title;
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args){
        return new ServerTimeLoader(activity);
    }

    @Override
    public void onLoaderReset(Loader loader){
        return;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data){
        // The result is cast to Time, so onCreateLoader must keep returning a loader that yields a
        // Time.
        handleTime(loader, (Time) data);
    }

    public void handleTime(Loader loader, Time serverTime){
        final int minutes = store.getReadingMinutes(activity, serverTime);
        // A negative count keeps the caller's title: for example, -1 opens the viewer with the
        // title given to start, while 0 or more swaps in a string resource.
        if (minutes < 0) {
            BookshelfViewPagerActivity.openBookViewer(store, settings, activity, title);
            loaderManager.destroyLoader(3);
        } else {
            title = activity.getString(2131756490);
            BookshelfViewPagerActivity.openBookViewer(store, settings, activity, title);
            loaderManager.destroyLoader(3);
        }
    }
}
