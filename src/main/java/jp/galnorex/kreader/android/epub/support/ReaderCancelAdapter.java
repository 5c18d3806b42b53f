/*
 * Adapts an ApiEndpoint to Cancellable, so each poll of isCancelled reports the endpoint's own
 * current cancellation state.
 */
package jp.galnorex.kreader.android.epub.support;

import app.crypto.Cancellable;
import app.sync.ApiEndpoint;

public final class ReaderCancelAdapter implements Cancellable {

    public final ApiEndpoint cancelSignal;

    public ReaderCancelAdapter(ApiEndpoint cancelSignal) {
        this.cancelSignal = cancelSignal;
    }

    @Override
    public final boolean isCancelled() {
        return cancelSignal.isCancelled();
    }
}
