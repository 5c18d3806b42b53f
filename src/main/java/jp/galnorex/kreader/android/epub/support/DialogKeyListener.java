package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;
import android.view.KeyEvent;

import dialog.DialogHost;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
  public final DialogHost dialogHost;
  public DialogKeyListener(DialogHost dialogHost) {
    this.dialogHost = dialogHost;
  }
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    return DownloadDialogCallback.onKeyCancel(dialogHost, dialog, keyCode, event);
  }
}
