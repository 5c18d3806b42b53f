package sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.endpoints.FileDownloadEndpoints;
import app.exceptions.HttpStatusException;
import app.galnorex.api.FileDownloadClient;
import app.galnorex.api.FileDownloadService;
import app.http.UrlHttpClient;

/**
 * Fetches one content file of a book (a comic page that is missing on the device) from the
 * store's file service into its place, on a thread of its own; the callback hears the outcome on
 * the main thread.
 */
public final class ContentDownloader {

    public interface DownloadCallback {
        void onError(String what, String message);

        void onFinished(String destPath, String filePath);

        /** The store is under maintenance (status 503). */
        void onMaintenance();
    }

    private ContentDownloader() {
    }

    /**
     * Saves filePath, as the file service names it, at destPath. A file already at destPath is
     * kept unless overwrite is set; it then counts as downloaded.
     */
    public static void download(final String destPath, final String filePath, final Context context,
                                final boolean overwrite, final DownloadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final File dest = new File(destPath);
        if (dest.exists() && !overwrite) {
            main.post(() -> callback.onFinished(destPath, filePath));
            return;
        }
        final FileDownloadService service = new FileDownloadClient(new UrlHttpClient(),
                new FileDownloadEndpoints(context.getApplicationContext()));
        new Thread(() -> {
            try {
                FileDownloadService.Response response = service.fetch(new FileDownloadService.Request(filePath));
                int status = response.getStatusCode();
                if (status == 503) {
                    main.post(callback::onMaintenance);
                } else if (status != 200 || response.getStream() == null) {
                    main.post(() -> callback.onError(filePath, "status " + status));
                } else {
                    // Written beside the target first, so a broken transfer leaves no partial file.
                    File part = new File(destPath + ".part");
                    part.getParentFile().mkdirs();
                    try (InputStream in = response.getStream(); OutputStream out = new FileOutputStream(part)) {
                        in.transferTo(out);
                    }
                    if (!part.renameTo(dest)) {
                        throw new IOException("cannot move " + part + " to " + dest);
                    }
                    main.post(() -> callback.onFinished(destPath, filePath));
                }
            } catch (HttpStatusException | IOException e) {
                main.post(() -> callback.onError(filePath, String.valueOf(e.getMessage())));
            }
        }, "ContentDownloader").start();
    }
}
