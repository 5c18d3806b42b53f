/*
 * Holds the relative request paths for the epub API and the login redirect settings. A static
 * initializer picks the redirect pair by build variant when the class is loaded. Each path is
 * built once at class initialization from the same "/epubapi" root and UrlBuilder.pathPrefix.
 * Paths containing %1$s or %s are format templates that take one value for the book or account
 * segment.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.support.BuildVariant;

public abstract class ApiPaths {

    public static String redirectQuery;
    public static String redirectUri;

    static {
        // Both branches set the same two fields, so the query and the URI always name the same
        // scheme for a given build.
        if (BuildVariant.isThBuild()) {
            // This is the URI below with each slash percent-encoded as %2f, preceded by the
            // response type, so it can be appended to an existing query string.
            redirectQuery = "&response_type=code&redirect_uri=thbwapp:%2f%2flogin-finished";
            redirectUri = "thbwapp://login-finished";
        }
        else {
            redirectQuery = "&response_type=code&redirect_uri=galnorex:%2f%2flogin-finished";
            redirectUri = "galnorex://login-finished";
        }
    }

    /**
     * The trailing "?" lets a caller append query parameters directly; the other paths end without
     * one.
     */
    static final String bookDeliveryPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/delivery?";
    static final String bookUpdatesPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/updates";
    static final String shelfDeliveryPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/bookshelf/delivery";
    static final String shelfUpdatesPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/bookshelf/updates";
    static final String shelfDepotPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/bookshelf/depot";

    /**
     * The template expands to one book's bookmark path, for example "abc" gives
     * ".../my/books/abc/bookmark" after the prefix.
     */
    static final String bookmarkPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%1$s/bookmark";
    /**
     * This is the same string as bookmarkPath; the save, update and read constants for bookmarks,
     * progress, memos and grades resolve to identical paths.
     */
    static final String bookmarkSavePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%1$s/bookmark";

    static final String readProgressPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%1$s/read_progress";
    static final String readProgressSavePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%1$s/read_progress";
    static final String readProgressAllPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/read_progress";
    static final String readProgressUpdatePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%1$s/read_progress";

    static final String markingMemoPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%1$s/marking_memo";
    static final String markingMemoSavePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%1$s/marking_memo";

    /**
     * Uses a plain %s, unlike the %1$s book templates; both take the first format argument.
     */
    static final String accountPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/account/%s";
    static final String accountIdPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/account_id";

    static final String depotBooksPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/depot";

    static final String gradePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%s/grade";
    static final String gradeSavePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/%s/grade";
    static final String allGradePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/grade";

    static final String ratePagePath = "/epubapi" + UrlBuilder.pathPrefix + "/my/readtime/rate_page";

    static final String readProgressListPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/books/read_progress";

    // 本棚セットAPI
    static final String bookshelfSetPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/bookshelfset";
    /**
     * The bookshelf-set paths extend the bookshelfSetPath root with "/bookshelf" and "/list".
     */
    static final String bookshelfSetBookshelfPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/bookshelfset/bookshelf";
    static final String bookshelfSetListPath = "/epubapi" + UrlBuilder.pathPrefix + "/my/bookshelfset/list";
}
