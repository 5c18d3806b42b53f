/*
 * Turns a billing response code into a readable name for logs and messages, with its own name for
 * each of six codes and a numbered fallback for the rest.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import com.android.billingclient.api.BillingClient;

/**
 * The name of a billing response code, for the payment logs and messages.
 */
final class BillingResponseMapper {

    private BillingResponseMapper() {
    }

    /**
     * Never returns null, so callers can concatenate the result into a message directly.
     */
    static String toName(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            // An unlisted code keeps its number, so it can still be told apart: 6 gives
            // RESPONSE_CODE_6.
            default:
                return "RESPONSE_CODE_" + responseCode;
        }
    }
}
