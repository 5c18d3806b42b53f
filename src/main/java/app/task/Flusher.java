package app.task;

/**
 * Runnable that triggers {@link CacheMaintenance#flush()}.
 */
public final class Flusher implements Runnable
  {
  /**
   * Keeps no state, so the same instance can be scheduled any number of times.
   */
  @Override public final void run()
    {
    CacheMaintenance.flush();
    }
  }
