package app.listeners;

/**
 * The Class OwnerRunnable.
 */
public final class OwnerRunnable implements Runnable {

    public final BookSortManager owner;

    /**
     * Instantiates a new owner runnable.
     *
     * @param owner the owner
     */
    public OwnerRunnable(BookSortManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        BookSortManager.refresh(owner);
    }
}
