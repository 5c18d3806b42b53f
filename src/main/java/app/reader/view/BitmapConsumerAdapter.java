/*
 * Forwards each bitmap reported through BitmapReceiver to a ResultConsumer with no cast or check,
 * so a null bitmap reaches the consumer as null.
 */
package app.reader.view;

import android.graphics.Bitmap;

import jp.welvimex.android.mars.core.BitmapReceiver;

public final class BitmapConsumerAdapter implements BitmapReceiver {

    public final ResultConsumer consumer;

    public BitmapConsumerAdapter(ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void onBitmapCreated(Bitmap bitmap) {
        consumer.accept(bitmap);
    }
}
