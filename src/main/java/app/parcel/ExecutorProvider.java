/*
 * Holds the executor factory shared process-wide, starting with the default pool factory.
 */
package app.parcel;

public abstract class ExecutorProvider {
    private static final ExecutorFactory defaultFactory = new DefaultExecutorFactory();
    /**
     * Volatile, so a thread calling getFactory sees the latest reference assigned to this field.
     */
    private static volatile ExecutorFactory factory = defaultFactory;

    public static ExecutorFactory getFactory() {
        return factory;
    }
}
