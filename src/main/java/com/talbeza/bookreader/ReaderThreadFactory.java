/*
 * Thread factory that delegates every thread it creates to PageSelectionHelper.newPriorityThread.
 */
package com.talbeza.bookreader;

import java.util.concurrent.ThreadFactory;

public final class ReaderThreadFactory implements ThreadFactory {
  @Override
  public final Thread newThread(Runnable task) {
    return BookPageView.PageSelectionHelper.newPriorityThread(task);
  }
}
