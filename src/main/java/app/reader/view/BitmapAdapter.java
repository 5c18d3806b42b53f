/*
 * Adapts a WorkerPool task callback to a ResultConsumer, casting each result to Bitmap before
 * passing it on; a non-Bitmap result throws ClassCastException.
 */
package app.reader.view;

import android.graphics.Bitmap;

import jp.welvimex.android.chogazo.core.WorkerPool;

public final class BitmapAdapter implements WorkerPool.TaskCallback {

    public final ResultConsumer consumer;

    public BitmapAdapter(ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object obj) {
        consumer.accept((Bitmap)obj);
    }
}
