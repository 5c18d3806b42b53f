/*
 * These tests follow a subscription purchase from the store page to its payment screen under
 * Robolectric. Before the test, the local store server is given a check reply for course 12 and
 * the reader is signed in. The store activity's WebView client receives a subscription link, and
 * the intent it starts is handed to the payment activity unchanged. The test polls until the
 * payment screen's error dialog appears. Clicking its positive button must finish the screen with
 * a cancelled result.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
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
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.store.InnerStoreActivity;
import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaySubscPaymentActivityTest {
    private StoreServer server;

    /** The signed-in reader's course 12 is open to a subscription: the store server answers its product id. */
    @Before
    public void startServer() throws Exception {
        server = LoginActivityTest.startStore();
        // For course 12 the check answers the product id ksub12, which appears later in the error
        // detail.
        LoginActivityTest.put("subscription/gpp/12/check/v2.json", "{\"subscriptionId\":\"ksub12\"}");
        Map<String, String> grant = new HashMap<>(Map.of("grant_type", "authorization_code", "code", "reader1"));
        assertEquals(ApiResultCode.SUCCESS, OAuthLoginTask.login(RuntimeEnvironment.getApplication(), grant));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The store page's subscription link: the server's check passes, the billing stand-in offers no product, the screen finishes. */
    @Test
    public void subscriptionPurchaseEndsOnTheUnpaidAnswer() throws Exception {
        // StoreUrl names the page the store screen opens, and StoreKind selects the plain store.
        Intent intent = new Intent().putExtra("StoreUrl", server.url() + "/store/top.html")
                .putExtra("StoreKind", BaseStoreActivity.StoreKind.STORE);
        InnerStoreActivity store = Robolectric.buildActivity(InnerStoreActivity.class, intent).setup().get();
        WebView webView = store.findViewById(R.id.activity_store_web_view);
        // The client returns true for the custom-scheme link, which means it handled the link
        // itself instead of loading it.
        assertTrue(Shadows.shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "galnorex://ksubscription_purchase?course_id=12&js=done"));
        // The course_id query value, 12, is passed on to the payment screen as the subscCourse
        // extra.
        Intent started = Shadows.shadowOf(store).getNextStartedActivity();
        assertEquals("12", started.getStringExtra("subscCourse"));

        // The payment screen is built from exactly the intent the store screen started.
        GooglePlaySubscPaymentActivity activity = Robolectric.buildActivity(GooglePlaySubscPaymentActivity.class, started).setup().get();
        // This polls up to 50 times at 100 ms, idling the main looper, until a dialog exists.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith(activity.getString(R.string.gpp_purchase_failed_item_detail)));
        assertTrue(message.contains("ksub12_not_found"));

        // button1 is the positive button. Clicking it, unlike a plain dismissal, is what this test
        // finishes on.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }
}
