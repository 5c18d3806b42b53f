/*
 * Drives book downloads for an activity and installs downloaded bookshelf skin zips. The static
 * part unpacks a skin zip from app-private storage into a design file and a background image for a
 * series, stores the skin's book count through SkinDao2, and deletes the zip afterwards. The
 * instance part comes from ofBook or ofMap. For each book it observes a finish LiveData keyed by
 * product id, starts a download task, and forwards the result to a DownloadListener. Nothing
 * starts until the listener setter that the chosen subclass overrides is called.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.bookshelf.ui.BookInfoSource;
import app.db.SkinDao2;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectZipFile;
import app.license.BookSource;
import app.license.DrmUnitUtils;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DownloadError;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;

public abstract class BookDownloader
{
	/**
	 * Stands in for a null listener so that callbacks can always be invoked without null checks.
	 */
	private static final DownloadListener EMPTY_LISTENER = new DownloadListener() {

		@Override
		public void onStart()
		{
		}

		@Override
		public void onProgress()
		{
		}

		@Override
		public void onError()
		{
		}

		@Override
		public void onComplete()
		{
		}

		@Override
		public void onCancel()
		{
		}
	};

	/**
	 * One download is started per map entry. onComplete fires only after every entry completes;
	 * the first cancelled or failed result ends the batch instead.
	 */
	public static BookDownloader ofMap(final Activity activity, final Map<String, String> books)
	{
		return new MultiBookDownload(activity, books);
	}

	/**
	 * The download begins when setEventListener is called, not here.
	 */
	public static BookDownloader ofBook(final Activity activity, final String id, final int kind)
	{
		return new SingleBookDownload(activity, id, kind);
	}

	private final Activity activity;
	/**
	 * Stays null until a setter is called, so getListener returns null before then.
	 */
	private DownloadListener listener;

	private BookDownloader(final Activity activity)
	{
		this.activity = activity;
	}

	/**
	 *  不要となったzipファイルを削除する
	 */
	private static void deleteFiles(Context context, final String... filenames)
	{
		// Context.deleteFile returns false for a missing name, so absent files are skipped and the
		// loop goes on.
		int index = 0;
		while (index < filenames.length) {
			context.deleteFile(filenames[index++]);
		}
	}

	public static void download(Context context, SkinDao2 skinDao, String series, String sourceCode) throws MissingEntryException, IOException {
		downloadTo(context, skinDao, null, series, sourceCode);
	}
	/**
	 * 引数で示されるスキンzipファイルの中身を書き出してDBに登録し、zipファイルを削除する
	 */
	public static void downloadTo(Context context, SkinDao2 skinDao, String fileLocation, String series, String sourceCode) throws MissingEntryException, IOException
	{
        // The skin files are written before the book count is registered. The finally deletes the
        // source zip whether copying succeeds, fails or finds an entry missing. Exceptions are
        // logged only when logging is enabled and are always rethrown.
        try {
            copySkinFiles(context, sourceCode, series);
            registerSkin(context, series, skinDao);
        } catch (IOException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("failed " + e);
            }
            throw e;
        } catch (MissingEntryException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("EntryNotFoundException: filename = " + sourceCode);
            }
            throw e;
        } finally {
            deleteFiles(context, sourceCode);
        }
    }
    
	/**
	 * Plain concatenation, for example series "abc" with version "3" gives "abc3".
	 */
	public static String getFileKey(BookInfoSource bookInfo)
	{
		return bookInfo.getSeries() + bookInfo.getVersion();
	}

	/**
	 * True for keys with one of four prefixes or exactly one of three names. All other keys are
	 * false.
	 */
	public static boolean isLocalKey(String fileKey) {
		return fileKey.startsWith("book_") ||
				fileKey.startsWith(DrmUnitUtils.unitPrefix) ||
				fileKey.startsWith(BookshelfSkin.skinPrefix) ||
				fileKey.startsWith(BookshelfSkin.itemPrefix) ||
				fileKey.equals(BookSource.sourceKey) ||
				fileKey.equals("subscription") ||
				fileKey.equals("sample")
				;
	}

	/**
	 * Both entries are required. If background.png is missing, the design file already written
	 * stays in place. The zip is closed even on failure.
	 */
	private static void copySkinFiles(Context context, String sourceCode, String series)
		throws MissingEntryException, IOException
	{
        ReflectFile sf = ReflectFile.fromFile(context.getFileStreamPath(sourceCode));
		ReflectZipFile zipFile = new ReflectZipFile(sf);
		try {
			copyEntry(context, zipFile, "BookshelfSkin.xml", BookshelfSkin.getDesignFileName(series));
			copyEntry(context, zipFile, "background.png", BookshelfSkin.getBookshelfImageName(series));
		} finally {
			zipFile.close();
		}
	}

	/**
	 *  DBにスキン定義の現権利数を保存する
	 */
	private static void registerSkin(Context context, String series, SkinDao2 skinDao)
	{
		BookshelfSkin skin = new BookshelfSkin(context, series, false);
		skinDao.updateLicenseAndBooks(series, skin.getBookCount());
	}

    /**
     * zipファイル中のあるエントリを別ファイルとして書き出す
     */
	private static void copyEntry(Context context, ReflectZipFile zipFile, String entryName, String outFilename)
		throws MissingEntryException, IOException
	{
		// A missing entry throws before any output file is opened.
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry == null) throw new MissingEntryException();

		InputStream in = zipFile.getInputStream(entry);
		FileOutputStream out = context.openFileOutput(outFilename, Context.MODE_PRIVATE);
		try {
			// Copies in 64-byte chunks until read returns 0 or -1. MODE_PRIVATE replaces any
			// existing file of that name.
			byte[] buffer = new byte[64];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * Same body as setEventListener. MultiBookDownload overrides only this one, so only this
	 * setter starts its downloads.
	 */
	public void setListener(DownloadListener listener)
	{
		if (listener == null) {
			listener = EMPTY_LISTENER;
		}
		this.listener = listener;
	}

	/**
	 * SingleBookDownload overrides only this setter to start its download.
	 */
	public void setEventListener(DownloadListener listener)
	{
		if (listener == null) {
			listener = EMPTY_LISTENER;
		}
		this.listener = listener;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public DownloadListener getListener() { return listener; }

	private static final class SingleBookDownload extends BookDownloader
	{
		private class BookObserver implements Observer<SyncTarget>
		{
			@Override
			public void onChanged(SyncTarget result)
			{
				onResult(result);
			}

			public void onResult(SyncTarget result)
			{
				// Removes this book's status LiveData and detaches the observer, so a single
				// result is handled.
				LiveData<SyncTarget> ld = BookDownloadManager.removeStatusLiveData(bookId);
				if (ld != null) ld.removeObserver(this);

                // COMPLETED calls onComplete and DOWNLOAD_CANCEL calls onCancel. Any other status
                // goes to onStatus, which calls onError unless overridden.
                switch (result.getHandler()) {
                    case COMPLETED:
                        getListener().onComplete();
						break;
					case DOWNLOAD_CANCEL:
                        getListener().onCancel();
						break;
					default:
                        getListener().onStatus(result.getHandler());
				}
			}
		}

		private final String bookId;
		private final int bookKind;

		private SingleBookDownload(final Activity activity, final  String bookId, final int bookKind)
		{
			super(activity);
			this.bookId = bookId;
			this.bookKind = bookKind;
		}

		@Override
		public void setEventListener(DownloadListener listener)
		{
			super.setEventListener(listener);
            // onStart is reported before the finish LiveData is observed and the task is started.
            getListener().onStart();

			ProductInfo sync = new ProductInfo(bookId, bookKind);
			Observer<SyncTarget> observer = new BookObserver();
			// The activity must implement LifecycleOwner, or the cast throws ClassCastException.
			BookDownloadManager.onFinishLiveData(sync.getProductId()).observe((LifecycleOwner)getActivity(), observer);
			BookDownloadManager.startDownloadTask(getActivity(), sync);
		}
	}

	private static final class MultiBookDownload extends BookDownloader
	{
		private class MultiBookObserver implements Observer<SyncTarget>
		{
			private final String bookId;

			private MultiBookObserver(final String bookId)
			{
				this.bookId = bookId;
			}

			@Override
			public void onChanged(SyncTarget result)
			{
				onResult(result);
			}

			public void onResult(SyncTarget result)
			{
				// A null result is ignored and leaves the observer attached.
				if (result == null) return;
				LiveData<SyncTarget> ld = BookDownloadManager.removeStatusLiveData(bookId);
				if (ld != null) ld.removeObserver(this);
				// After the first final outcome, later results only detach their observer.
				if (finished) return;

				if (result.getHandler().equals(DownloadError.DOWNLOAD_CANCEL) == true) {
					finished = true;
                    getListener().onCancel();
				} else if (result.getHandler().equals(DownloadError.COMPLETED) == false) {
					finished = true;
                    getListener().onStatus(result.getHandler());
				} else {
					// With three books, three COMPLETED results fire onComplete on the third. A
					// cancel on the second fires onCancel, and the third result is then ignored.
					++ completedCount;
					if (completedCount >= books.size()) {
						finished = true;
                        getListener().onComplete();
					}
				}
			}
		}
		private final Map books;
		/**
		 * Shared by all observers of this batch, so the listener sees at most one final callback.
		 */
		private boolean finished;
		private int completedCount;

		private MultiBookDownload(final Activity activity, final Map books)
		{
			super(activity);
			finished = false;
			completedCount = 0;
			this.books = books;
		}

		@Override
		public void setListener(DownloadListener listener)
		{
			super.setListener(listener);
            getListener().onStart();

			// A null map gives onStart then onError. An empty map gives only onStart, because no
			// observer exists to report completion.
			if (books == null) {
                getListener().onError();
                return;
			}
			for (Iterator i = books.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				ProductInfo item = new ApiEndpoint((String) entry.getKey(), (String) entry.getValue());
				LifecycleOwner owner = (LifecycleOwner)getActivity();
				Observer<SyncTarget> observer = new MultiBookObserver(item.getProductId());
				BookDownloadManager.onFinishLiveData(item.getProductId()).observe(owner, observer);
				BookDownloadManager.startDownloadTask(getActivity(), item);
			}
		}
	}

    public static abstract class DownloadListener {
        public abstract void onStart();
        public abstract void onProgress();
        public abstract void onError();
        public abstract void onCancel();
        public abstract void onComplete();

        /**
         * By default any non-final status is reported as a plain error.
         */
        public void onStatus(DownloadError error) {
            onError();
        }

        public void onReset() {}
    }

	/**
	 * Thrown by copyEntry when a required zip entry is absent.
	 */
	public static class MissingEntryException extends Exception
	{
		MissingEntryException() {}
	}
}
