package app.listeners;

import java.util.concurrent.CountDownLatch;
import remote.Event;
import remote.Observable2;

/**
 * The Class LatchCallback.
 */
public final class LatchCallback implements Observable2.ItemResultListener {

    public final String[] names;

    public final int i;

    public final BarHider.ListListener listener;

    public final CountDownLatch latch;

    /**
     * Instantiates a new latch callback.
     *
     * @param names    the names
     * @param i        the index
     * @param listener the listener
     * @param latch    the latch
     */
    public LatchCallback(String names[], int i, BarHider.ListListener listener,
                  CountDownLatch latch) {
        this.names = names;
        this.i = i;
        this.listener = listener;
        this.latch = latch;
    }

    @Override
    public final void onResult(Event event) {
        BarHider.ListListener.collect(names, i, listener, latch, event);
    }

}
