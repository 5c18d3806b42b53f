/*
 * Receives the result of ChapterNavigator.resolveChapterById for an ImageLoadTask and opens the
 * book in the activity's page view. Every path opens the book with a new reader from the task's
 * source. Only a non-empty URI opens at that location, and only then is the activity marked ready
 * and given the task's read page count.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.net.Uri;

import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class ImageLoadCallback implements ChapterNavigator.NavigationCallback
{
    final ImageLoadTask task;

    ImageLoadCallback(ImageLoadTask task)
    {
        this.task = task;
    }

    @Override
    public void onEmpty()
    {
        // The toast appears only when logging is enabled, and the book still opens with no start
        // location.
        if (KReaderLog.enabled) this.task.activity.showToast(null, "しおりの変換に失敗しました", false);
        this.task.activity.pageView.openBook(this.task.source.createReader(), null);
    }

    @Override
    public void onPage(String uri)
    {
        // An empty or null URI is handled like onEmpty, but without the toast.
        if (EpubTextUtils.isNullOrEmpty(uri))
        {
            this.task.activity.pageView.openBook(this.task.source.createReader(), null);
        }
        else
        {
            // The ready flag and the read page count are set before openBook, so they are in place
            // when the book opens at the resolved location.
            this.task.activity.isReady = true;
            this.task.activity.setAmountReadPages(this.task.readPageCount);
            this.task.activity.pageView.openBook(this.task.source.createReader(), Uri.parse(uri));
        }
    }
}
