package app.bookshelf.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import jp.galnorex.kreader.android.epub.bookshelf.CoverSelectImageActivity;

/**
 * Result of the device image picker: hands the picked image's Uri (null when cancelled) to the
 * cover selection screen.
 */
public class DownloadError2 implements ActivityResultCallback<Uri> {
    private final CoverSelectImageActivity activity;

    public DownloadError2(CoverSelectImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Uri uri) {
        CoverSelectImageActivity.forwardSelectedUri(activity, uri);
    }
}
