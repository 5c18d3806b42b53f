/*
 * Consumer that forwards a BillingResult to RefreshListener.onResult.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class PurchaseCollector implements Consumer {
    public final RefreshListener collector;

    public PurchaseCollector(RefreshListener collector) {
        this.collector = collector;
    }

    @Override
    public final void accept(Object o) {
        BillingResult result = (BillingResult) o;
        // Every call hands the listener a fresh empty list, so no purchases ever reach it through
        // this path.
        ArrayList list = new ArrayList<>();
        collector.onResult(result, list);
    }
}
