/*
 * These tests drive a coin purchase screen under Robolectric against a local store server. Before
 * the test, the server is given a purchase reply for coin100 and the reader is signed in through
 * an authorization-code grant. The screen is started with only a coin id. The test polls the main
 * looper until a dialog appears, checks that the item error names the missing product, then
 * dismisses it. The screen must finish with a cancelled result.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.sync.ApiResultCode;
import app.sync.OAuthLoginTask;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivityTest;
import storeserver.StoreServer;

/**
 * The server field is shared by setup, the test and teardown; each test starts its own server.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayCoinPaymentActivityTest {
    private StoreServer server;

    /** The store server accepts the purchase of coin100 (it answers a settlement id). */
    @Before
    public void startServer() throws Exception {
        server = LoginActivityTest.startStore();
        // The path is relative to the server root, and the body is the JSON the purchase call
        // receives.
        LoginActivityTest.put("epubapi/products/gpp/coin/coin100/purchase.json", "{\"settleUuid\":\"settle-1\"}");
        // The reader has signed in: the store server granted the token that the purchase request carries.
        Map<String, String> grant = new HashMap<>(Map.of("grant_type", "authorization_code", "code", "reader1"));
        // Signing in first stores a token, so the purchase request is sent as an authenticated
        // reader.
        assertEquals(ApiResultCode.SUCCESS, OAuthLoginTask.login(RuntimeEnvironment.getApplication(), grant));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The server accepts the purchase, but the billing stand-in offers no product: the screen ends on the item error. */
    @Test
    public void coinPurchaseEndsOnTheUnpaidAnswer() throws Exception {
        Intent intent = new Intent().putExtra("coinId", "coin100");
        GooglePlayCoinPaymentActivity activity = Robolectric.buildActivity(GooglePlayCoinPaymentActivity.class, intent).setup().get();
        // The purchase runs asynchronously, so the loop polls up to 50 times at 100 ms until any
        // dialog is shown.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.coin_purchase_item_error)));
        // The message is the item error followed by detail text. For coin100 the detail contains
        // coin100_not_found.
        assertTrue(message.getText().toString().contains("coin100_not_found"));

        // Dismissing the dialog, rather than clicking a button, is enough to end the screen.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }
}
