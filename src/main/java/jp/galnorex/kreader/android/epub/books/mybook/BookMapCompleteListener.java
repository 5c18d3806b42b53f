/*
 * Completion listener for a ChapterLoadTask. When the task completes, it calls
 * BookListBase.PendingLoadQueue.removeFrom with the queue and map captured at construction, so
 * that pair stays bound to one task.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import app.sync.ChapterLoadTask;

public final class BookMapCompleteListener implements ChapterLoadTask.CompletionListener {
    public final BookListBase.PendingLoadQueue queue;
    public final HashMap map;

    public BookMapCompleteListener(BookListBase.PendingLoadQueue pendingLoadQueue, HashMap hashMap) {
        this.queue = pendingLoadQueue;
        this.map = hashMap;
    }

    @Override
    public final void onComplete() {
        BookListBase.PendingLoadQueue.removeFrom(this.queue, this.map);
    }
}
