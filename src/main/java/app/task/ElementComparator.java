/*
 * Orders DownloadItem objects by ElementOrdering.compareItems; a non-DownloadItem argument throws
 * ClassCastException at the cast.
 */
package app.task;

import java.util.Comparator;

import app.crash.DownloadItem;

/**
 * Comparator that delegates to {@link ElementOrdering#compareItems}.
 */
public final class ElementComparator implements Comparator
  {
  @Override public final int compare(Object a, Object b)
    {
    return ElementOrdering.compareItems((DownloadItem) a, (DownloadItem) b);
    }
  }
