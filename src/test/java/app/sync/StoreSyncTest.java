package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.bookshelf.ui.BookInfo;
import app.books.api.Bookmark;
import app.books.api.BookshelfEntry;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.StickyPageStore;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import util001.framework.init.AppStrings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The sync jobs against the store server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class StoreSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        util001.framework.init.TestTokens.give();
        StoreFixture.start(context);
    }

    /** Runs the main looper until the flag is set (a task's result is posted there). */
    static void await(AtomicBoolean done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.get(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("task finished", done.get());
    }

    /** A book of the store's list as it delivers one. */
    static String book(String uuid, String title) {
        return "{\"deliveryStatus\":\"test-delivered\",\"product\":{\"uuid\":\"" + uuid + "\",\"productId\":\"" + uuid
                + "\",\"productName\":\"" + title + "\",\"productNameKana\":\"" + title
                + "\",\"coverImageUrl\":\"/c.png\",\"thumbnailImageUrl\":\"/t.png\"}}";
    }

    /** A store that answers the given statuses in turn, the last one from then on, and counts the requests. */
    static HttpServer answering(AtomicInteger requests, int... statuses) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(statuses[Math.min(requests.getAndIncrement(), statuses.length - 1)], 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        AppStrings.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return server;
    }

    @Test
    public void bookListSyncStoresTheStoresBooks() throws Exception {
        StoreFixture.put("epubapi" + UrlBuilder.pathPrefix + "/my/books/delivery.json", "{\"books\":["
                + book("b-1", "First Book") + "," + book("b-2", "Second Book") + "],\"execDate\":\"2026-12-16 10:00:00\"}");
        BookDatabase books = new BookDatabase(DatabaseHelper.getInstance(context).getWritableDatabase());

        assertEquals(ApiResultCode.SUCCESS, new BookListSyncService(context, books, null).syncBooks(false));

        try (Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT _title FROM books_server ORDER BY _uuid", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("First Book", c.getString(0));
        }
        assertEquals("2026-12-16 10:00:00", AppPreferences.getMyBooksExecDate(context));
    }

    /** A later sync whose list holds a book already stored keeps it and stores the new one. */
    @Test
    public void aLaterSyncWithAKnownBookStoresTheNewOne() throws Exception {
        String path = "epubapi" + UrlBuilder.pathPrefix + "/my/books/delivery.json";
        BookDatabase books = new BookDatabase(DatabaseHelper.getInstance(context).getWritableDatabase());
        StoreFixture.put(path, "{\"books\":[" + book("k-1", "Known") + "],\"execDate\":\"2026-12-16\"}");
        assertEquals(ApiResultCode.SUCCESS, new BookListSyncService(context, books, null).syncBooks(false));
        StoreFixture.put(path, "{\"books\":[" + book("k-1", "Known") + "," + book("k-2", "New") + "]}");
        assertEquals(ApiResultCode.SUCCESS, new BookListSyncService(context, books, null).syncBooks(false));

        try (Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT _title FROM books_server ORDER BY _uuid", null)) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("New", c.getString(0));
        }
    }

    /** A bookmark made on this device goes up to the store and comes back down to a device that lacks it. */
    @Test
    public void readingNoteSyncsBothWays() throws Exception {
        StickyPageStore bookmarks = new StickyPageStore(DatabaseHelper.getInstance(context).getWritableDatabase());
        bookmarks.replaceAll("b-1", Collections.singletonList(new Bookmark("Chapter 2", "ch2.xhtml", 12, 0.25, 1700000000000L)));

        assertEquals(ApiResultCode.SUCCESS, new BookmarkUploadRequest(context, bookmarks, "b-1").uploadBookmarks());
        bookmarks.deleteOne("b-1");
        assertEquals(ApiResultCode.SUCCESS, new BookmarkUpdateRequest(context, bookmarks, "b-1").execute());

        List<?> back = bookmarks.listFor("b-1");
        assertEquals(1, back.size());
        Bookmark mark = (Bookmark) back.get(0);
        assertEquals("Chapter 2", mark.getName());
        assertEquals("ch2.xhtml", mark.getPage());
        assertEquals(1700000000000L, mark.getAddedDate().getTime());
    }

    /**
     * The store holds no bookmarks of a book (404): the local ones go, unless their last upload
     * failed, and then they stay to be sent again.
     */
    @Test
    public void bookmarksMissingOnTheStoreGoUnlessTheirUploadFailed() throws Exception {
        StickyPageStore bookmarks = new StickyPageStore(DatabaseHelper.getInstance(context).getWritableDatabase());
        bookmarks.replaceAll("b-3", Collections.singletonList(new Bookmark("Preface", "pre.xhtml", 1, 0.0, 1700000000000L)));
        context.getSharedPreferences("BookmarkRegisterErrorHistory", 0).edit().putBoolean("b-3", true).commit();

        assertEquals(ApiResultCode.PRODUCT_NOT_FOUND, new BookmarkUpdateRequest(context, bookmarks, "b-3").execute());
        assertEquals(1, bookmarks.countFor("b-3"));

        context.getSharedPreferences("BookmarkRegisterErrorHistory", 0).edit().putBoolean("b-3", false).commit();
        assertEquals(ApiResultCode.PRODUCT_NOT_FOUND, new BookmarkUpdateRequest(context, bookmarks, "b-3").execute());
        assertEquals(0, bookmarks.countFor("b-3"));
    }

    /** A shelf made here goes up as the bookshelf set, and the set comes back down shelf by shelf. */
    @Test
    public void bookshelfSyncsBothWays() throws Exception {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        new BookshelfDao2(db).createShelfWithUuid("Holiday reads", 1, "skin-0", "shelf-1");

        assertEquals(ApiResultCode.SUCCESS, new BookshelfSetBuilder("set-1", "tran-1", new BookshelfDao2(db),
                new BookDatabase(db), new CoverDao(db), new BookshelfDao(db), context).sendBookshelfSet());

        StoreFixture.put("epubapi" + UrlBuilder.pathPrefix + "/my/bookshelfset/v2.json",
                "{\"setId\":\"set-1\",\"tranId\":\"tran-1\",\"bookshelfsort\":\"shelf-1\"}");
        AtomicReference<List<?>> shelves = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        new BookFetchTask(context, "set-1", new BookDatabase(db), false, new BookFetchTask.FetchListener() {
            public void onNetworkError() { done.set(true); }
            public void onError(ApiResultCode code) { done.set(true); }
            public void onLoaded(BookshelfEntry set, List list) { shelves.set(list); done.set(true); }
        }).executeOnThreadPool(new Void[0]);
        await(done);

        JSONObject shelf = (JSONObject) shelves.get().get(0);
        assertEquals("shelf-1", shelf.getString("shelfId"));
        assertEquals("Holiday reads", shelf.getString("shelfName"));
    }

    /** A bookshelf set answer whose update version is null (no change) is read as no change instead of crashing the sync. */
    @Test
    public void aBookshelfSetAnswerWithoutAnUpdateVersionIsNoChange() throws Exception {
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil sync
                = new jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil(host, null);
        Future<ApiResultCode> result = Executors.newSingleThreadExecutor().submit(() -> sync.execSync("{\"updateVersion\":null}"));
        assertEquals(ApiResultCode.SUCCESS, result.get(20, TimeUnit.SECONDS));
    }

    /** A later page that names no next page (an empty answer) ends the sync instead of being asked for again and again. */
    @Test
    public void aLaterPageWithoutANextUrlEndsTheBookListSync() throws Exception {
        StoreFixture.put("epubapi" + UrlBuilder.pathPrefix + "/my/books/delivery.json", "{\"books\":["
                + book("p-1", "Paged") + "],\"nextUrl\":\"" + AppStrings.baseUrl + "/more/books\"}");
        StoreFixture.put("more/books.json", "{}");
        BookDatabase books = new BookDatabase(DatabaseHelper.getInstance(context).getWritableDatabase());

        Future<ApiResultCode> sync = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }).submit(() -> new BookListSyncService(context, books, null).syncBooks(false));
        assertEquals(ApiResultCode.SUCCESS, sync.get(20, TimeUnit.SECONDS));
    }

    /** The external-link sync starts from its own list, not from a page that the book-list sync left to resume. */
    @Test
    public void externalLinkSyncDoesNotResumeTheBookListsPage() throws Exception {
        StoreFixture.put("epubapi" + UrlBuilder.pathPrefix + "/my/books/delivery.json", "{\"books\":[],\"execDate\":\"2026-12-16\"}");
        StoreFixture.put("epubapi/my/external_link/products/delivery.json", "{\"externalLinkProducts\":[],\"execDate\":\"2026-12-17\"}");
        AppPreferences.setMyBooksNestUrl(context, AppStrings.baseUrl + "/epubapi" + UrlBuilder.pathPrefix + "/my/books/delivery?maxSize=100");

        assertEquals(ApiResultCode.SUCCESS, new ExternalLinkProductListSyncService(context, null).runSync());
        assertEquals("2026-12-17", AppPreferences.getMyExternalLinkExecDate(context));
    }

    /** A book of another store that the external-link sync records keeps its own id and gives its thumbnail for its cover. */
    @Test
    public void aLinkedBookKeepsItsIdAndGivesItsThumbnail() throws Exception {
        StoreFixture.put("epubapi/my/external_link/products/delivery.json", "{\"externalLinkProducts\":[{\"externalLinkProductId\":\"1\","
                + "\"productName\":\"Linked\",\"thumbnailImageUrl\":\"/t.png\",\"deliveryStatus\":\"" + AppStrings.expectedStatus + "\"}],\"execDate\":\"2026-12-17\"}");
        assertEquals(ApiResultCode.SUCCESS, new ExternalLinkProductListSyncService(context, null).runSync());
        Cursor row = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT _uuid FROM product_id WHERE _product_id = ?", new String[] {"E1"});
        row.moveToFirst();
        String uuid = row.getString(0);
        row.close();
        app.bookshelf.ui.BookInfoSource book = DatabaseHelper.getShelfStore(context).findBook(uuid);
        assertEquals(uuid, book.getVersion());
        assertEquals("/t.png", book.getThumbnailUrl());
    }

    /** A shelf change that can't be posted (the store is out of reach) stays first in line, ahead of the later ones. */
    @Test
    public void anUnsentShelfChangeKeepsItsPlace() throws Exception {
        Map<String, String> first = new HashMap<>();
        first.put("utc", "1700000000000");
        first.put("json", "{\"shelf\":\"first\"}");
        Map<String, String> second = new HashMap<>();
        second.put("utc", "1700000001000");
        second.put("json", "{\"shelf\":\"second\"}");
        List<Map<String, String>> items = new ArrayList<>(Arrays.asList(first, second));

        String store = AppStrings.baseUrl;
        AppStrings.baseUrl = "http://127.0.0.1:1";
        try {
            new BookshelfSyncRequest(items, context, true).sendRequest();
            fail("the post went through");
        } catch (app.net.EpubException expected) {
        } finally {
            AppStrings.baseUrl = store;
        }
        assertEquals(Arrays.asList(first, second), items);
    }

    /** A reading progress batch that the store refuses (400) is not sent again and again. */
    @Test
    public void aRefusedReadingProgressBatchIsSentOnce() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer store = answering(requests, 400, 400, 200);
        try {
            List<Object> books = new ArrayList<>(Collections.singletonList(new BookInfo()));
            assertEquals(ApiResultCode.INPUT_VALIDATION_ERRORS, new ReadingProgressUploader(context,
                    new BookDatabase(DatabaseHelper.getInstance(context).getWritableDatabase()), books, false, true)
                    .uploadProgress());
            assertEquals(1, requests.get());
        } finally {
            store.stop(0);
        }
    }

    /** A later uuid that the store lacks (404) makes the count request fail and stays to be sent again. */
    @Test
    public void snsCountReportsALaterUuidsFailure() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer store = answering(requests, 200, 404);
        try {
            SnsCountRequest request = new SnsCountRequest(new ArrayList<>(Arrays.asList("u-1", "u-2")), context);
            assertEquals(ApiResultCode.PRODUCT_NOT_FOUND, request.submit());
            assertEquals(Collections.singletonList("u-2"), request.getUuids());
        } finally {
            store.stop(0);
        }
    }

    /** The store refuses the device's registration (500): the device is not taken as registered. */
    @Test
    public void aFailedDeviceRegistrationIsNoSuccess() throws Exception {
        // The registration keeps its address from its first use in a process; it is pointed at this store and back.
        java.lang.reflect.Field endpoint = DeviceRegistration.class.getDeclaredField("endpointUrl");
        endpoint.setAccessible(true);
        Object before = endpoint.get(null);
        HttpServer store = answering(new AtomicInteger(), 500);
        endpoint.set(null, ApiClient.withBaseUrl("/app_terminals"));
        try {
            assertEquals(ApiResultCode.UNEXPECTED_ERROR, DeviceRegistration.registerDevice("data", "signature", "code", context));
        } finally {
            store.stop(0);
            endpoint.set(null, before);
        }
    }

    /** A reading-point update that the store answers (200) reaches the caller as a success. */
    @Test
    public void aReadingPointUpdateReportsItsSuccess() throws Exception {
        StoreFixture.put("epubapi" + UrlBuilder.pathPrefix + "/my/books/read_progress.json", "{\"readProgresses\":[]}");
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AtomicReference<ApiResultCode> success = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        LastReadingPointUpdateTask.register(host, new BookDatabase(DatabaseHelper.getInstance(context).getWritableDatabase()), "",
                new LastReadingPointUpdateTask.Callback() {
                    public void onSuccess(ApiResultCode result) { success.set(result); done.set(true); }
                    public void onError() { done.set(true); }
                });
        await(done);
        assertEquals(ApiResultCode.SUCCESS, success.get());
    }

    /** The store holds no markings of a book (404): local markings whose last upload failed stay to be sent again. */
    @Test
    public void markingsWhoseUploadFailedStayWhenTheStoreLacksThem() throws Exception {
        app.db.MarkDao marks = new app.db.MarkDao(DatabaseHelper.getInstance(context).getWritableDatabase());
        marks.saveForKey("m-1", Collections.singletonList(new app.books.api.Annotation("mark-1", 1, "a line", "red", "r", "", 0.5, 1700000000000L)));
        context.getSharedPreferences("MarkRegisterErrorHistory", 0).edit().putBoolean("m-1", true).commit();

        assertEquals(ApiResultCode.PRODUCT_NOT_FOUND, new MarkingDownloadRequest(context, marks, "m-1").downloadMarkings());
        assertEquals(1, marks.countFor("m-1"));
    }

    /** A shelf update with no shelf sync pending tells its listener on the main thread, where a screen's listener may touch views. */
    @Test
    public void aShelfUpdateWithNothingPendingCompletesOnTheMainThread() throws Exception {
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AtomicReference<Thread> thread = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        new BookshelfUpdateTask(true, host, new BookshelfUpdateTask.UpdateListener() {
            public void onComplete() { thread.set(Thread.currentThread()); done.set(true); }
            public void onResult(ApiResultCode result) { done.set(true); }
        }).executeSerially(new Void[0]);
        await(done);
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
    }

    /** A request whose answer is left unread gives its connection back, so the next request goes on the same one. */
    @Test
    public void anUnreadAnswerGivesItsConnectionBack() throws Exception {
        java.util.Set<Integer> ports = java.util.concurrent.ConcurrentHashMap.newKeySet();
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store.createContext("/", exchange -> {
            ports.add(exchange.getRemoteAddress().getPort());
            exchange.sendResponseHeaders(404, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        store.start();
        AppStrings.baseUrl = "http://127.0.0.1:" + store.getAddress().getPort();
        try {
            for (int i = 0; i < 2; i++) {
                assertEquals(ApiResultCode.PRODUCT_NOT_FOUND, new SnsCountRequest(new ArrayList<>(Arrays.asList("u-1")), context).submit());
                assertEquals(ApiResultCode.UNEXPECTED_ERROR, new HispeedBookInfoRequest(context).post2(AppStrings.baseUrl + "/info", null, context));
            }
            assertEquals(1, ports.size());
        } finally {
            store.stop(0);
        }
    }

    /** A book update that can't reach the store (the device is offline) tells the reader that it failed. */
    @Test
    public void aBookUpdateThatFailsTellsTheReader() throws Exception {
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Shadows.shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.db.UpdateBooksTask.start(true, false, host, false, Collections.singletonMap("v-1", "1"), new HashMap(), new HashMap());
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(context.getString(jp.galnorex.kreader.android.epub.R.string.message_book_sync_failed), ShadowToast.getTextOfLatestToast());
    }
}
