package jp.galnorex.kreader.android.epub.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.auth.token.TokenStore;
import app.sync.ApiPaths;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivity;
import storeserver.StoreServer;
import util001.framework.init.AppStrings;

/** The dialogs that the login and store screens show, with their texts and buttons. */
@RunWith(RobolectricTestRunner.class)
public class JobDialogsTest {
    private StoreServer server;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(Files.createTempDirectory("store").toFile(), 0);
        AppStrings.baseUrl = server.url();
        AppStrings.PATH_SEPARATOR = "/";
        AppStrings.urlWildcard = ".*";
        AppStrings.iterationCountText = "1000";
        AppStrings.lineBreak = "\n";
        AppStrings.redirectPath = "/app/login/redirect";
        AppStrings.secondRedirectPath = "/app/login/redirect2";
        AppStrings.thirdRedirectPath = "/app/login/redirect3";
        AppStrings.fourthRedirectPath = "/app/login/redirect4";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The store server cannot be reached when the login page hands over its code: the network error shows, OK closes the screen. */
    @Test
    public void refusedLoginShowsTheNetworkError() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView view = activity.getWebView();
        server.stop();
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ApiPaths.redirectUri + "?code=reader1");
        Dialog dialog = null;
        for (int i = 0; i < 50 && (dialog == null || dialog.findViewById(android.R.id.message) == null); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertEquals(activity.getString(R.string.network_error_message), text(dialog, android.R.id.message));
        assertEquals(activity.getString(R.string.ok), text(dialog, android.R.id.button1));
        assertFalse(new TokenStore(activity).hasToken());
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, activity.isFinishing());
    }

    /** The store page's alert and confirm open as dialogs with the page's text and the OK / Cancel buttons. */
    @Test
    public void storePageAlertAndConfirm() {
        Intent intent = new Intent().putExtra("StoreUrl", server.url() + "/store/top.html")
                .putExtra("StoreKind", BaseStoreActivity.StoreKind.STORE);
        InnerStoreActivity store = Robolectric.buildActivity(InnerStoreActivity.class, intent).setup().get();
        WebView webView = store.findViewById(R.id.activity_store_web_view);
        boolean[] done = new boolean[1];
        JsResult result = new JsResult(r -> done[0] = true);

        Shadows.shadowOf(webView).getWebChromeClient().onJsAlert(webView, server.url(), "Added to your cart", result);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Added to your cart", text(alert, android.R.id.message));
        assertEquals(store.getString(R.string.common_dialog_button_ok), text(alert, android.R.id.button1));

        Shadows.shadowOf(webView).getWebChromeClient().onJsConfirm(webView, server.url(), "Buy this book?", result);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Buy this book?", text(confirm, android.R.id.message));
        assertEquals(store.getString(R.string.common_dialog_button_cancel), text(confirm, android.R.id.button2));
        confirm.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, done[0]);
    }
}
