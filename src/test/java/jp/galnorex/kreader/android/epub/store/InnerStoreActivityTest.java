/*
 * Robolectric tests of the store screens, each reaching a page on a local store server that is
 * started before every test and stopped after it. Two tests go through StoreLauncher and check
 * which activity it starts and what that activity's WebView loads. The others build
 * InnerStoreActivity straight from an intent to check how it handles a non-app link and where its
 * two loading notes are laid out.
 */
package jp.galnorex.kreader.android.epub.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivityTest;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class InnerStoreActivityTest {
    private StoreServer server;

    @Before
    public void startServer() throws Exception {
        server = LoginActivityTest.startStore();
        // Must follow startStore, since it serves this content at /store/top.html, which the tests
        // load and read back.
        LoginActivityTest.put("store/top.html", "<p>New arrivals</p>");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher opens a store page in InnerStoreActivity, whose WebView loads it from the store server. */
    @Test
    public void storePageOpensOnTheStoreServer() throws Exception {
        // A plain Activity serves only as the caller, so that its shadow records the intent that
        // the launcher starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        String page = server.url() + "/store/top.html";
        StoreLauncher.launchStorePage(caller, page, BaseStoreActivity.StoreKind.STORE);
        Intent started = Shadows.shadowOf(caller).getNextStartedActivity();
        assertEquals(InnerStoreActivity.class.getName(), started.getComponent().getClassName());

        InnerStoreActivity store = Robolectric.buildActivity(InnerStoreActivity.class, started).setup().get();
        WebView webView = store.findViewById(R.id.activity_store_web_view);
        String loaded = Shadows.shadowOf(webView).getLastLoadedUrl();
        assertEquals(page, loaded);
        // Fetches the loaded URL from the running server, so the test checks the served content
        // and not only the URL string.
        try (InputStream in = new URL(loaded).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("New arrivals"));
        }
    }

    /** A store link that is none of the app's links loads in the store itself, with the reader's theme. */
    @Test
    public void otherStoreLinkLoadsInTheStore() {
        // Builds the intent by hand with the extras "StoreUrl" and "StoreKind", without going
        // through StoreLauncher.
        Intent intent = new Intent().putExtra("StoreUrl", server.url() + "/store/top.html")
                .putExtra("StoreKind", BaseStoreActivity.StoreKind.STORE);
        InnerStoreActivity store = Robolectric.buildActivity(InnerStoreActivity.class, intent).setup().get();
        WebView webView = store.findViewById(R.id.activity_store_web_view);
        String link = server.url() + "/store/ranking.html";
        // True means the store's client takes the link itself instead of leaving it to the
        // WebView, which then loads it with the theme added.
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // For example, .../store/ranking.html becomes .../store/ranking.html?userTheme= followed
        // by the current theme mode name.
        assertEquals(link + "?userTheme=" + ThemeUtils.getThemeModeName(store), Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    /** My page opens in MyPageStoreActivity, whose WebView loads it from the store server. */
    @Test
    public void myPageOpensOnTheStoreServer() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        String page = server.url() + "/my/top.html";
        StoreLauncher.launchStorePage(caller, page, BaseStoreActivity.StoreKind.MYPAGE);
        Intent started = Shadows.shadowOf(caller).getNextStartedActivity();
        assertEquals(MyPageStoreActivity.class.getName(), started.getComponent().getClassName());

        MyPageStoreActivity myPage = Robolectric.buildActivity(MyPageStoreActivity.class, started).setup().get();
        WebView webView = myPage.findViewById(R.id.activity_store_web_view);
        assertEquals(page, Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    /** While the page loads, the store's two loading notes show one under the other, not on top of each other. */
    @Test
    public void theLoadingNotesDoNotCoverEachOther() {
        Intent intent = new Intent().putExtra("StoreUrl", server.url() + "/store/top.html")
                .putExtra("StoreKind", BaseStoreActivity.StoreKind.STORE);
        // visible() lets the views be laid out; without it both heights would stay 0 and the check
        // below would mean nothing.
        InnerStoreActivity store = Robolectric.buildActivity(InnerStoreActivity.class, intent).setup().visible().get();
        android.view.View first = store.findViewById(R.id.txv_store_loading), second = store.findViewById(R.id.loading_text);
        // The height check keeps two zero-sized notes from passing, and bottom <= top means the
        // second note starts below the first.
        assertTrue(first.getHeight() > 0 && first.getBottom() <= second.getTop());
    }
}
