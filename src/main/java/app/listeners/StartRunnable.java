package app.listeners;

/**
 * The Class StartRunnable.
 */
public final class StartRunnable implements Runnable {

    public final Startup.Starter owner;

    /**
     * Instantiates a new start runnable.
     *
     * @param owner the owner
     */
    public StartRunnable(Startup.Starter owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Startup.start(owner);
    }
}
