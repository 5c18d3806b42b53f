/*
 * Forwards the loader's page results, together with the consumer captured at construction, to
 * PageSelectionHelper.acceptFirstSpanId.
 */
package com.talbeza.bookreader;

public final class ImageResultCallback implements ContentLoader.LayoutResultCallback {
    public final app.reader.view.ResultConsumer callback;

    public ImageResultCallback(app.reader.view.ResultConsumer callback) {
        this.callback = callback;
    }
    @Override
    public final void onResult(ContentLoader.PageInfo[] result) {
        BookPageView.PageSelectionHelper.acceptFirstSpanId(callback, result);
    }
}
