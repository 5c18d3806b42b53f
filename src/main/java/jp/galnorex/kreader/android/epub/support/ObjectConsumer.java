package jp.galnorex.kreader.android.epub.support;

import java.util.function.Consumer;

/**
 * Each element must be a AnimatedProgressBar, or the cast fails.
 */
public final class ObjectConsumer implements Consumer {
  @Override
  public final void accept(Object o) {
    BookDownloadManager.ProgressTracker.dismissBar((AnimatedProgressBar) o);
  }
}
