/*
 * Stand-in for the billing library's internal helper under the name its callers use: logging, and
 * the billing result that a purchase screen hands back in its result intent.
 */
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingResult;

public final class b1_2 {
    private static final int ERROR = 6;

    private b1_2() {
    }

    public static void i(String tag, String message) {
        Log.v(tag, message);
    }

    public static void j(String tag, String message) {
        Log.w(tag, message);
    }

    /** Reads RESPONSE_CODE and DEBUG_MESSAGE from the intent; a missing intent or code is an error. */
    public static BillingResult e(Intent intent, String tag) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey("RESPONSE_CODE")) {
            j(tag, "Got null intent or no response code!");
            return new BillingResult(ERROR, "An internal error occurred.");
        }
        return new BillingResult(extras.getInt("RESPONSE_CODE"), extras.getString("DEBUG_MESSAGE", ""));
    }
}
