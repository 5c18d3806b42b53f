package app.billing;

import com.android.billingclient.api.BillingResult;

/**
 * Told the result of consuming a purchase, with the purchase token that was consumed.
 */
public interface ListListener {
    void onResponse(BillingResult billingResult, String purchaseToken);
}
