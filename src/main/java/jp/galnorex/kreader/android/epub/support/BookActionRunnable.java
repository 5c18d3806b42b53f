package jp.galnorex.kreader.android.epub.support;

/**
 * Freezes the arguments of one BookImporter.callEnqueueDownload call so the thread that runs it
 * replays exactly that call. All fields are final, so every run() uses the same values.
 */
public final class BookActionRunnable implements Runnable {
   public final boolean replace;
   public final boolean silent;
   public final FontStorageType callback;
   public final app.sync.BookDownloader.DownloadListener listener;
   public final BookImporter manager;
   public final String filePath;

   public BookActionRunnable(BookImporter manager, String filePath, boolean replace, boolean silent, FontStorageType callback, app.sync.BookDownloader.DownloadListener listener) {
      super();
      this.manager = manager;
      this.filePath = filePath;
      this.replace = replace;
      this.silent = silent;
      this.callback = callback;
      this.listener = listener;
   }

   @Override
   public final void run() {
      BookImporter.callEnqueueDownload(this.manager, this.filePath, this.replace, this.silent, this.callback, this.listener);
   }
}
