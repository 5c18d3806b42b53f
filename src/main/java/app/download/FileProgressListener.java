/*
 * Forwards copy progress for one downloaded file to FileDownloader.updateProgress, keyed by its
 * file name.
 */
package app.download;

import app.crypto.ProgressListener;

public final class FileProgressListener implements ProgressListener {
    public final String name;

    public FileProgressListener(String name) {
        this.name = name;
    }

    @Override
    public final void onProgress(int progress) {
        FileDownloader.updateProgress(name, progress);
    }
}
