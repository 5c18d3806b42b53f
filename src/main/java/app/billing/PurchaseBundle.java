/*
 * Pairs a BillingResult with a raw purchase List in final fields; the list is stored by reference,
 * not copied.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchaseBundle {
    private final BillingResult billingResult;
    private final List purchases;

    public PurchaseBundle(BillingResult billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final BillingResult getBillingResult() {
        return billingResult;
    }

    public final List getPurchases() {
        return purchases;
    }
}
