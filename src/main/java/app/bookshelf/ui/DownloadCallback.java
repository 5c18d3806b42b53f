/*
 * Receives the outcome of the CheckExpiryTask that BookEntry.syncWithServer starts. onSuccess
 * shows a notice whose BackKeyListener consumes every key except back. onFailure opens the book at
 * once when the entry's read flag (isHidden) is set or fonts are installed; otherwise it offers a
 * font download, and OpenBookCallback opens the book once that completes. The entry and activity
 * are kept for these later calls.
 */
package app.bookshelf.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.sync.CheckExpiryTask;
import jp.galnorex.kreader.android.epub.support.FontDownloader;
import jp.galnorex.kreader.android.epub.support.FontInstaller;

class DownloadCallback implements CheckExpiryTask.Callback {

    final BookEntry bookEntry;
    final Activity activity;

    DownloadCallback(final BookEntry bookEntry, final Activity activity) {
        this.bookEntry = bookEntry;
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        new AlertDialog.Builder(this.activity).setMessage(2131755282).setPositiveButton(2131756185, (DialogInterface.OnClickListener) null).setOnKeyListener(new BackKeyListener(this)).show();
    }

    @Override
    public void onFailure() {
        if (this.bookEntry.isHidden()) {
            this.bookEntry.openBook(this.activity);
        } else {
            final boolean installed = FontInstaller.areFontsInstalled(this.activity);
            if (!installed) {
                final OpenBookCallback callback = new OpenBookCallback(this);
                final FontDownloader downloader = new FontDownloader(this.activity);
                downloader.showFontDownloadDialog(this.activity.getString(2131755690), callback);
            } else {
                this.bookEntry.openBook(this.activity);
            }
        }
    }

}
