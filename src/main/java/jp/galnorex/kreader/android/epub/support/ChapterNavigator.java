/*
 * Static helpers for moving through a book. They start the bulk image download for a book, fetch a
 * single page by path, and map page numbers to position strings and back using EpubInfo's page
 * structures. The lookups report through callbacks instead of return values: resolveChapterByName
 * passes an index to IndexCallback, and resolveChapterById passes a position to
 * NavigationCallback. Callers set and clear one shared current-page position. clearSession only
 * asks the download task to stop and leaves that position as it is.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.sync.DownloadBookTask;
import app.sync.PreviousBookImageDownloadTask;
import app.books.api.EpubInfo;
import util001.framework.init.AppStrings;

public abstract class ChapterNavigator {

    /**
     * Shared by all callers; null until it is set, and null again after clearCurrentPage.
     */
    private static String currentPage;

    public static void openBook(String bookId,
                                String[] filters,
                                EpubInfo epubInfo,
                                Context context,
                                boolean isSampleBook,
                                String sessionKey,
                                String userId,
                                byte[] tempKey,
                                PreviousBookImageDownloadTask.DownloadCallback callback) {
        // Passes every argument on unchanged to the download task.
        PreviousBookImageDownloadTask.download(
                bookId, filters, epubInfo, context,
                isSampleBook, sessionKey, userId, tempKey, callback);
    }

    public static void fetchPage(
            String gfxPagePath,
            Context context,
            DownloadBookTask.DownloadListener listener) {
        // A new task is built on every call.
        new DownloadBookTask(gfxPagePath, listener, context)
                .executeSerially(new Void[0]);
    }


    /**
     * Receives the result of {@link #resolveChapterById}.
     */
    public interface NavigationCallback {
        void onPage(String gfxPagePath);

        void onEmpty();
    }

    /**
     * Looks up the page index whose position equals the decoded name.
     *
     * @param name     URL-encoded position; anything from the marker on is ignored
     * @param epubInfo source of the page structures
     * @param callback receives the index or the failure
     */
    public static void resolveChapterByName(String name, EpubInfo epubInfo, IndexCallback callback) {
        String decodedName = null;
        try {
            decodedName = URLDecoder.decode(name, "UTF-8");
            // Decoding comes before stripping, so a percent-encoded separator is matched as well.
            decodedName = stripMarker(decodedName);
        } catch (UnsupportedEncodingException e) {
            callback.onFailure();
        }

        int index = -1;
        // The first page struct whose position matches wins; later structs with the same position
        // are ignored.
        for (Object pageStructItem : epubInfo.getPageStructs()) {
            EpubInfo.PageStruct pageStruct = (EpubInfo.PageStruct) pageStructItem;
            if (decodedName.equals(pageStruct.getPosition())) {
                index = pageStruct.getPage();
                break;
            }
        }

        // If nothing matches, index stays at -1 and is reported as a failure. A match whose page
        // number is negative fails the same way.
        if (index < 0) {
            callback.onFailure();
            return;
        }

        callback.onIndexFound(index);
    }

    /**
     * Receives the result of {@link #resolveChapterByName}.
     */
    public interface IndexCallback {
        void onIndexFound(int index);

        void onFailure();
    }

    public static void resolveChapterById(int id, EpubInfo epubInfo, NavigationCallback callback) {
        String position = null;
        // Reverse lookup: the first struct whose page equals id supplies the position.
        for (Object pageStructItem : epubInfo.getPageStructs()) {
            EpubInfo.PageStruct pageStruct = (EpubInfo.PageStruct) pageStructItem;
            if (id == pageStruct.getPage()) {
                position = pageStruct.getPosition();
                break;
            }
        }
        // Both no match and a matched position that is null or empty go to onEmpty.
        if (EpubTextUtils.isNullOrEmpty(position)) {
            callback.onEmpty();
            return;
        }
        callback.onPage(position);
    }

    /**
     * Keeps the text before the first separator. If the separator were "#", "ch3.xhtml#p2" would
     * become "ch3.xhtml". Null or empty input is returned unchanged.
     */
    public static String stripMarker(String position) {
        if (EpubTextUtils.isNullOrEmpty(position)) return position;
        String separator = AppStrings.positionSeparator;
        if (position.contains(separator)) {
            return position.substring(0, position.indexOf(separator));
        }
        return position;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(String position) {
        currentPage = position;
    }

    public static void clearSession() {
        // Stops the downloads only; the current-page position is left as it is.
        PreviousBookImageDownloadTask.requestStop();
    }

    public static void clearCurrentPage() {
        setCurrentPage(null);
    }
}
