package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.function.Function;

public final class PurchaseTokenMapper implements Function {
    /**
     * The input must be a Purchase or the cast throws; its token is returned as is.
     */
    @Override
    public final Object apply(Object o) {
        return ((Purchase) o).getPurchaseToken();
    }
}
