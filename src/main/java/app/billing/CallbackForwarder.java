/*
 * Adapts a raw Consumer call into ProductDetailsCallback.onProductDetailsResponse by casting the
 * argument to BillingResult; any other type throws ClassCastException, while null passes through
 * to the listener.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.function.Consumer;

public final class CallbackForwarder implements Consumer {
    public final ProductDetailsCallback listener;

    public CallbackForwarder(ProductDetailsCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object o) {
        ProductDetailsCallback callback = listener;
        BillingResult result = (BillingResult) o;
        callback.onProductDetailsResponse(result);
    }
}
