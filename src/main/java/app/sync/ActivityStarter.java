/*
 * Wraps a SkinScanner and an Activity as a Runnable, so running it passes both to
 * SkinScanner.collect.
 */
package app.sync;

import android.app.Activity;

public final class ActivityStarter
  implements Runnable
{
  public final SkinScanner helper;
  public final Activity activity;

  public ActivityStarter(SkinScanner helper, Activity activity)
  {
    this.helper = helper;
    this.activity = activity;
  }

  @Override
  public final void run() {
    SkinScanner.collect(this.helper, this.activity);
  }
}
