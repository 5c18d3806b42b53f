/*
 * Validation step for ProductDetailsParams: a non-null value passes silently, and null raises
 * IllegalArgumentException.
 */
package app.billing;

import com.android.billingclient.api.BillingFlowParams;

import java.util.function.Consumer;

public final class ParamsNullCheck implements Consumer {
    @Override
    public final void accept(Object o) {
        // Casting null succeeds, so a null argument reaches the check below instead of failing
        // here.
        BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams) o;
        if (params != null) {
            return;
        }
        throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
    }
}
