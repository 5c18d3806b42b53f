/*
 * Delays CropUtil.process on the stored CropUtil until this Runnable is run, for example by a
 * handler or an executor.
 */
package app.analytics;

public final class OwnerRunnable implements Runnable {
    public final CropUtil owner;

    public OwnerRunnable(CropUtil linearLayout) {
        this.owner = linearLayout;
    }

    @Override
    public final void run() {
        CropUtil.process(owner);
    }
}
