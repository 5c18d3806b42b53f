package app.listeners;

/**
 * The Class CompleteRunnable.
 */
public final class CompleteRunnable implements Runnable {

    public final DialogTasks.DialogBuilder owner;

    /**
     * Instantiates a new complete runnable.
     *
     * @param owner the owner
     */
    public CompleteRunnable(DialogTasks.DialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DialogTasks.complete(owner);
    }
}
