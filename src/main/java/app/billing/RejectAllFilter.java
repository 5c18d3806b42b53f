/*
 * Predicate over ProductDetailsParams that returns false for every input; the cast still throws
 * ClassCastException for other types.
 */
package app.billing;

import com.android.billingclient.api.BillingFlowParams;

import java.util.function.Predicate;

public final class RejectAllFilter implements Predicate {
    @Override
    public final boolean test(Object o) {
        BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams) o;
        return false;
    }
}
