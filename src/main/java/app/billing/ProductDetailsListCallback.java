/*
 * Single-method callback handed a BillingResult together with an untyped List.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface ProductDetailsListCallback {
    void onProductDetailsListResult(BillingResult billingResult, List list);
}
