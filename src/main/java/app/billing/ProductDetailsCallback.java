/*
 * Single-method callback that receives only a BillingResult; CallbackForwarder is one caller.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

public interface ProductDetailsCallback {
    void onProductDetailsResponse(BillingResult billingResult);
}
