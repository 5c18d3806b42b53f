/*
 * Runnable that calls BackgroundDao.prepare each time it runs and keeps no state of its own.
 */
package app.listeners;

/**
 * The Class ReadyRunnable.
 */
public final class ReadyRunnable implements Runnable {

    @Override
    public final void run() {
        BackgroundDao.prepare();
    }

}
