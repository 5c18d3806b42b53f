package app.listeners;

/**
 * The Class DispatchRunnable.
 */
public final class DispatchRunnable implements Runnable {

    public final DialogTasks.DialogBuilder owner;

    public final TaskResult value;

    /**
     * Instantiates a new dispatch runnable.
     *
     * @param owner   the owner
     * @param value   the value
     */
    public DispatchRunnable(DialogTasks.DialogBuilder owner, TaskResult value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        DialogTasks.dispatch(owner, value);
    }
}
