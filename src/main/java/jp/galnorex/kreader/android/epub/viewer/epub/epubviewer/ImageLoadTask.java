/*
 * A Runnable that holds the activity, book info, chapter id, read page count and URI source. When
 * it runs, it resolves the chapter id against the book info, and an ImageLoadCallback reads these
 * fields to open the book.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.books.api.EpubInfo;

import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.UriSource;

class ImageLoadTask implements Runnable
{
    final PageViewActivity activity;
    final EpubInfo epubInfo;
    final int chapterId;
    final int readPageCount;
    final UriSource source;

    ImageLoadTask(PageViewActivity activity, EpubInfo epubInfo, int chapterId, int readPageCount, UriSource source)
    {
        this.activity = activity;
        this.epubInfo = epubInfo;
        this.chapterId = chapterId;
        this.readPageCount = readPageCount;
        this.source = source;
    }

    public void run()
    {
        // Without book info the task ends here: no callback runs and the book is not opened.
        if (this.epubInfo == null)
        {
            return;
        }

        ChapterNavigator.resolveChapterById(this.chapterId, this.epubInfo, new ImageLoadCallback(this));
    }
}
