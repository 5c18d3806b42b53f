package app.billing;

import com.google.android.gms.internal.play_billing.v4_2;

import functions.Function;

public final class PurchaseTokenMapper implements Function {
    /**
     * The input must be a v4_2 or the cast throws; d()'s result is returned as is.
     */
    @Override
    public final Object apply(Object o) {
        return ((v4_2) o).d();
    }
}
