/*
 * Checks that ProxyBillingActivityV2 forwards each purchase-screen result to a ResultReceiver that
 * it takes from the Bundle given to create. Once it has forwarded the results, the activity is
 * finishing. The test calls m1 directly with two ActivityResult values and collects the codes the
 * receiver gets, in order.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyBillingActivityV2Test {
    @Test
    public void purchaseScreenResultGoesBackToTheWaitingReceiver() {
        List<Integer> codes = new ArrayList<>();
        Bundle saved = new Bundle();
        // The state key is one of the code's hidden strings, which stay undecoded (empty) here.
        saved.putParcelable("", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        });
        ProxyBillingActivityV2 activity = Robolectric.buildActivity(ProxyBillingActivityV2.class).create(saved).get();

        // A canceled result whose Intent carries RESPONSE_CODE 1 reaches the receiver as code 1.
        activity.m1(new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)));
        // An OK result with no Intent reaches the receiver as code 6, as the list below expects.
        activity.m1(new ActivityResult(Activity.RESULT_OK, null));
        assertEquals(List.of(1, 6), codes);
        // After forwarding the results, the activity is finishing.
        assertTrue(activity.isFinishing());
    }
}
