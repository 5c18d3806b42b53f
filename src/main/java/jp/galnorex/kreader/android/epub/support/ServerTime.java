package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.text.format.Time;

import app.bookshelf.ui.BookInfoSource;
import app.net.EpubException;
import app.sync.SystemTimeRequest;

/**
 * Asks the store server for the current time before a book is opened, off the main thread, and
 * tells the listener on the main thread whether the server answered. The book is the one about
 * to open; the answer is the same for every book.
 */
public class ServerTime extends AsyncTaskWrapper<Void, Void, Time> {

    public interface Listener {
        void onReady();

        void onFailed();
    }

    private final Activity activity;
    private final Listener listener;

    public ServerTime(BookInfoSource book, Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void start(Void... params) {
        executeOnThreadPool(params);
    }

    @Override
    protected Time doInBackground(Void... params) {
        try {
            return SystemTimeRequest.getSystemTime(activity);
        } catch (EpubException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Time time) {
        if (time == null) {
            listener.onFailed();
        } else {
            listener.onReady();
        }
    }
}
