/*
 * Reads a running task's top activity, with the deprecated field access kept in one method under a
 * suppressed deprecation warning.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.ActivityManager;
import android.content.ComponentName;

public abstract class TaskInfoUtil {
  @SuppressWarnings("deprecation")
  public static ComponentName getTopActivity(ActivityManager.RunningTaskInfo runningTaskInfo) {
    return runningTaskInfo.topActivity;
  }
}
