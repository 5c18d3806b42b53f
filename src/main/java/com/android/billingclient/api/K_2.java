package com.android.billingclient.api;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Hands the result of the purchase screen launched through ProxyBillingActivityV2.I to n1.
 */
final class K_2 implements ActivityResultCallback<ActivityResult> {
    private final ProxyBillingActivityV2 activity;

    K_2(ProxyBillingActivityV2 activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        activity.n1(result);
    }
}
