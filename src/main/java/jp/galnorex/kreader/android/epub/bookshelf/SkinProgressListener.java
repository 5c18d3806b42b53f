/*
 * Relays download progress to its SkinApplyCallback's progress dialog, ignoring updates while that
 * dialog is null, as before onStart or after a dismissal; onReset does nothing.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.BookDownloadManager;

class SkinProgressListener implements BookDownloadManager.ProgressListener {
  final SkinApplyCallback callback;

  SkinProgressListener(SkinApplyCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onProgressChanged(int progress) {
    if (callback.progressDialog == null) {
			return;
		}

    callback.progressDialog.setProgress(progress);
  }

  @Override
  public void onMaxChanged(int max) {
    if (callback.progressDialog == null) {
			return;
		}

    callback.progressDialog.setMax(max);
  }

  @Override
  public void onReset() {
  }
}
