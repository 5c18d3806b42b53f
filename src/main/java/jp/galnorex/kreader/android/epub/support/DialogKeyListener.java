/*
 * Forwards each key event on a dialog, with the dialog, key code and event, to
 * DownloadDialogCallback.onKeyCancel for the held host, returning its result as the consumed flag.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.sync.BookDownloader;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
  public final BookDownloader dialogHost;
  public DialogKeyListener(BookDownloader dialogHost) {
    this.dialogHost = dialogHost;
  }
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    return DownloadDialogCallback.onKeyCancel(dialogHost, dialog, keyCode, event);
  }
}
