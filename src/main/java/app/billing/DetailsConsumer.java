/*
 * Consumer that passes a BillingResult to ListListener.onResponse together with the token held by
 * the stored AcknowledgeParams.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.function.Consumer;

public final class DetailsConsumer implements Consumer {
    public final ListListener detailsHandler;
    public final AcknowledgeParams detailsParams;

    public DetailsConsumer(ListListener detailsHandler, AcknowledgeParams detailsParams) {
        this.detailsHandler = detailsHandler;
        this.detailsParams = detailsParams;
    }

    @Override
    public final void accept(Object o) {
        BillingResult result = (BillingResult) o;
        // The token is read when accept runs, not when this object is constructed.
        detailsHandler.onResponse(result, detailsParams.getPurchaseToken());
    }
}
